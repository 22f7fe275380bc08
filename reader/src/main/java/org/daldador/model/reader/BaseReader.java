/*
 * Empty package-private class; MtlReader extends it and gets no members from it.
 */
package org.daldador.model.reader;

class BaseReader {
}
