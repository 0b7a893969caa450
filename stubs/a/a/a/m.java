package a.a.a;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Stand-in for the FTP client library's FTPFile (see b_2): name, type and size of one listed
 * entry, read from commons-net's FTPFile.
 */
public class m {
    private final FTPFile file;

    m(FTPFile file) {
        this.file = file;
    }

    /** getName() */
    public String a() {
        return file.getName();
    }

    /** getType(): 0 file, 1 directory, 2 link; commons-net numbers them the same */
    public int b() {
        return file.getType();
    }

    /** getSize() */
    public long c() {
        return file.getSize();
    }
}
