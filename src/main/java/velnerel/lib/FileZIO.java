/*
 * Reads and writes gzip-compressed files in app-private storage, and converts between a plain file
 * and a compressed copy named with suffix. An instance holds at most one input and one output
 * stream: open chooses the direction, the read and write methods use that stream, and close
 * finishes it. The static zip and unzip copy in 8192-byte blocks between a FileIO stream and a
 * FileZIO stream, and on an I/O error delete the partly written file.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileZIO {
    /**
     * Appended to a plain name to form its compressed copy; FileTransfer.downloadZip asks the
     * server for this name first.
     */
    public static final String suffix = ".ms";
    GZIPOutputStream zipOutput;
    GZIPInputStream zipInput;
    byte[] buffer;
    /**
     * Text of the exception that made open fail.
     */
    public String strError;

    public boolean open(String name, boolean bWrite) {
        boolean bFinish = false;
        ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
        try {
            if (bWrite == true) {
                // Write mode removes any existing file first, so the archive never carries old
                // data.
                cw.deleteFile(name);
                zipOutput = new GZIPOutputStream(new BufferedOutputStream(
                    cw.openFileOutput(name, Context.MODE_PRIVATE)));
            } else {
                zipInput = new GZIPInputStream(new BufferedInputStream(cw.openFileInput(name)));
            }
            bFinish = true;
        } catch (Exception e) {
            strError = e.toString();
        }
        return bFinish;
    }

    /**
     * Returns 0 with no input stream or on error; for a gzip stream this is 1 until the data ends,
     * not a byte count.
     */
    public int avaiable() {
        int nLen = 0;
        try {
            if (zipInput != null)
                nLen = zipInput.available();
        } catch (IOException e) {
        }
        return nLen;
    }

    public void writeInt(int cVal) throws IOException {
        buffer = new byte[4];
        // Big-endian: 0x01020304 is written as 01 02 03 04, and readInt reverses it.
        buffer[3] = (byte) (cVal & 0xFF);
        buffer[2] = (byte) ((cVal >> 8) & 0xFF);
        buffer[1] = (byte) ((cVal >> 16) & 0xFF);
        buffer[0] = (byte) ((cVal >> 24) & 0xFF);
        zipOutput.write(buffer);
    }

    public void writeByte(byte cByte) throws IOException {
        zipOutput.write(cByte);
    }

    public void writeByteArray(byte[] cByte) throws IOException {
        zipOutput.write(cByte);
    }

    public byte readByte() throws IOException {
        // End of stream (-1) and a stored 0xFF byte both come back as -1.
        return (byte) zipInput.read();
    }

    public int readInt() throws IOException {
        buffer = new byte[4];
        readByteArray(buffer);
        return ((buffer[0] & 0xFF) << 24) + ((buffer[1] & 0xFF) << 16) + ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
    }

    public void readByteArray(byte[] cByte) throws IOException {
        int n = 0;
        while (n < cByte.length) {
            int count = zipInput.read(cByte, n, cByte.length - n);
            if (count == -1)
                throw new EOFException();
            n += count;
        }
    }

    public void close() {
        try {
            if (zipInput != null) {
                zipInput.close();
                zipInput = null;
            }
            if (zipOutput != null) {
                // Closing the gzip stream writes its trailer, so the archive is complete only
                // after this.
                zipOutput.flush();
                zipOutput.close();
                zipOutput = null;
            }
        } catch (IOException e) {
            if (def.bDebug)
                e.printStackTrace();
        }
    }

    // filename 을 filename + suffix 로 압축한 뒤 원본 삭제
    // 실패시 false 성공시 true 반환.
    public static boolean zip(String filename) {
        // A name already ending in suffix is treated as done and nothing is written.
        if (filename.endsWith(suffix) == true) {
            return true;
        }

        FileIO fio = new FileIO();
        if (!fio.open(filename, false)) {
            return false;
        }

        FileZIO gz = new FileZIO();
        if (!gz.open(filename + suffix, true)) {
            fio.close();
            return false;
        }

        int remain;
        byte[] uint8buffer = new byte[8192];
        // The plain file's available count is taken once as its size and reduced by each read:
        // 20000 bytes are copied as 8192, 8192 and 3616.
        remain = fio.avaiable();

        while (remain > 0) {
            int count;
            try {
                count = fio.fis.read(uint8buffer);
                gz.zipOutput.write(uint8buffer, 0, count);
            } catch (IOException e) {
                // The original stays; the partial archive goes.
                fio.close();
                gz.close();
                MS_RMS.delete(filename + suffix);
                return false;
            }
            remain -= count;
        }

        fio.close();
        gz.close();

        // The original is removed only after the archive is closed.
        MS_RMS.delete(filename);
        return true;
    }

    public static boolean unzip(String filename) {
        // Takes the plain name; the archive filename plus suffix is read and kept, and only
        // filename is written.
        if (filename.endsWith(suffix) == true) {
            return true;
        }

        FileZIO gz = new FileZIO();
        if (!gz.open(filename + suffix, false)) {
            return false;
        }

        FileIO fio = new FileIO();
        if (!fio.open(filename, true)) {
            gz.close();
            return false;
        }

        int remain;
        byte[] uint8buffer = new byte[8192];
        remain = gz.avaiable();

        // avaiable() is 1 until the end of the data, not a byte count.
        while (remain > 0) {
            int count;
            try {
                count = gz.zipInput.read(uint8buffer);
                // A read may return 0 bytes, which are skipped, and the loop ends when avaiable()
                // reports the end.
                if (count > 0)
                    fio.fos.write(uint8buffer, 0, count);
            } catch (IOException e) {
                gz.close();
                fio.close();
                MS_RMS.delete(filename);
                return false;
            }
            remain = gz.avaiable();
        }

        gz.close();
        fio.close();
        return true;
    }
}
