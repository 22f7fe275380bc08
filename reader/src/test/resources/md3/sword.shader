models/weapons/sword/blade.tga
