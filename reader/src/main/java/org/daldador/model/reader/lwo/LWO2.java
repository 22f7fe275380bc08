package org.daldador.model.reader.lwo;

/**
 * Declares no fields or methods; only the implicit public no-argument constructor exists.
 */
public class LWO2
{
}
