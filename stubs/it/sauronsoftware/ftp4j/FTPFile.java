package it.sauronsoftware.ftp4j;

/**
 * Stand-in for ftp4j's FTPFile (see FTPClient): name, type and size of one listed entry, read
 * from commons-net's FTPFile.
 */
public class FTPFile {
    public static final int TYPE_DIRECTORY = org.apache.commons.net.ftp.FTPFile.DIRECTORY_TYPE;

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    /** 0 file, 1 directory, 2 link; commons-net numbers them the same */
    public int getType() {
        // Commons-net can also give 3, unknown type.
        return file.getType();
    }

    public long getSize() {
        return file.getSize();
    }
}
