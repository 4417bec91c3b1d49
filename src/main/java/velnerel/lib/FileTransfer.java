/*
 * Runs one file request at a time against a game server over the connection inherited from
 * Network: download, upload, delete and existence check, with local files in app-private storage.
 * Each request method sets strLink and stat, opens any local stream, then calls doNetwork, whose
 * thread runs run(): getURL sends a 16-byte header plus the path, and the loop polls for replies.
 * _Read dispatches each reply: data blocks go through AckReqURL into fileO, upload
 * acknowledgements pull the next block through transData and sendBlock, and numeric results go
 * straight to the callback. close() reports each finished file, and the callback's return value
 * decides whether the loop keeps running, which lets one instance chain requests.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileTransfer extends Network implements Runnable {
    /* FileTransfer interface */
    public static interface FileTransferResult {
        /**
         * Called once per finished request with the byte count or server result and a success
         * flag; returning true keeps the same connection loop alive, so it should only return true
         * after starting a further request on the same instance.
         */
        boolean nextFile(int fileSize, boolean bSuccess);
    }

    /* download */
    public final static int STATE_ERROR = -1;
    //접속 중
    public final static int STATE_CONNECTING = 1;
    //응답 기다림
    public final static int STATE_WAIT_FOR_DATA = 2;
    //응답받고, 데이처 받는 중
    public final static int STATE_TRANSFER_DATA = 3;
    // 데이터 다 받았을때.
    public final static int STATE_END_OF_DATA = 4;
    /**
     * Values 51 to 55 are stored in stat to choose the request header in getURL; the same numbers
     * come back as reply commands handled in _Read.
     */
    public final static int STATE_CREATE_FILE = 51;
    public final static int STATE_DELETE_FILE = 52;
    public final static int STATE_ADD_DATA = 53;
    public final static int STATE_ISEXIST_FILE = 54;
    public final static int STATE_TRANS_FILE = 55;
    /**
     * Progress of the current request, separate from stat: getURL and sendBlock set it to waiting,
     * errors set STATE_ERROR, which close() reports as failure.
     */
    public int fState;
    FileTransferResult callback;
    /**
     * Kind of request being made; getURL reads it to pick the first two header bytes.
     */
    int stat;
    FileOutputStream fileO;
    /* upload */
    FileInputStream fileI;
    /**
     * Server path actually sent: makeFolder followed by the EncodeSafe form of the requested name.
     */
    String strLink;
    String fileName;
    /**
     * Sum of data-block lengths for the current download, reset by getURL and passed to the
     * callback by close().
     */
    int readlength;
    public final int RANK_KEY = 260;
    final String strFolder = "bfp://taxi2\\";
    final String makeFolder = "taxi2/";
    public _ranker[] RankList = new _ranker[11];
    public int nReadRank = 0;
    public Thread _commThread = null;
    /**
     * Shared scratch for reply headers and 4-byte result words; only the communication thread
     * touches it.
     */
    byte[] _rcvHeader = new byte[4];
    int nLastCommand;
    /**
     * Deadline for the whole connection loop, set once in run().
     */
    long tNoop;

    public FileTransfer() {
        super();
        GameServerIP = "server.example";
        GameServerPort = 17430;
        fState = FileTransfer.STATE_CONNECTING;
    }

    /**
     * First asks for the compressed copy (name plus FileZIO.suffix). A successful reply with size
     * 0 starts a second download of the plain file on the same instance, which then gets zipped
     * locally. Returning true keeps that instance's loop running for the second request. Any other
     * reply, failure included, goes to base.
     */
    public static void downloadZip(final String serverfileraw, final String localname,
        final FileTransferResult base) {
        final FileTransfer ft = new FileTransfer();
        final FileTransferResult cb0 = new FileTransferResult() {
            public boolean nextFile(int filesize, boolean bResult) {
                if (bResult == true) {
                    if (filesize == 0) {
                        ft.download(serverfileraw, localname, new FileTransferResult() {
                            public boolean nextFile(int filesize, boolean bResult) {
                                if (bResult) {
                                    FileZIO.zip(localname);
                                }
                                if (base != null) {
                                    base.nextFile(filesize, bResult);
                                }
                                return false;
                            }
                        });
                        return true;
                    }
                }
                if (base != null) {
                    base.nextFile(filesize, bResult);
                }
                return false;
            }
        };
        ft.download(serverfileraw + FileZIO.suffix, localname + FileZIO.suffix, cb0);
    }

    public static void downloadFile(String serverfile, String localname, FileTransferResult base) {
        FileTransfer ft = new FileTransfer();
        ft.download(serverfile, localname, base);
    }

    public static void uploadFile(String localname, String serverfile, FileTransferResult base) {
        FileTransfer ft = new FileTransfer();
        ft.upload(localname, serverfile, base);
    }

    /**
     * Keeps each char that survives both an EUC-KR and a UTF-8 round trip unchanged; any other
     * char is replaced by the text of Character.getNumericValue, which is "-1" for a char with no
     * numeric value. If a round trip changes the string length, charAt can throw, and the catch
     * returns the input as given.
     */
    public String EncodeSafe(String strEucKr) {
        String strReturn = strEucKr;
        try {
            byte[] korBuffer = strEucKr.getBytes("euc-kr");
            byte[] utfBuffer = strEucKr.getBytes("utf-8");
            String strTempKor = new String(korBuffer, "euc-kr");
            String strTempUtf = new String(utfBuffer, "utf-8");

            strReturn = "";
            for (int i = 0; i < strEucKr.length(); i++) {
                char o = strEucKr.charAt(i);
                char e = strTempKor.charAt(i);
                char u = strTempUtf.charAt(i);

                if (o == e && e == u)
                    strReturn += e;
                else
                    strReturn += Character.getNumericValue(o);
            }
        } catch (Exception e) {
            strReturn = strEucKr;
        }
        return strReturn;
    }

    public void download(String serverfile, String localfile, FileTransferResult cb) {
        callback = cb;
        // The remote name is encoded the same way as the local one, so both sides see the same
        // substitutions.
        strLink = makeFolder + EncodeSafe(serverfile);
        stat = FileTransfer.STATE_TRANS_FILE;
        ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
        try {
            // If opening fails, fileO stays null (close() also leaves it null between chained
            // requests), so the first data block's write throws and AckReqURL reports failure.
            fileO = cw.openFileOutput(EncodeSafe(localfile), Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            if (def.bDebug)
                e.printStackTrace();
        }
        this.doNetwork();
    }

    public void upload(String localfile, String serverfile, FileTransferResult cb) {
        callback = cb;
        strLink = makeFolder + EncodeSafe(serverfile);
        // The reply to this create request is command 51; a zero result there starts the first
        // transData call.
        stat = STATE_CREATE_FILE;
        ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
        try {
            fileI = cw.openFileInput(EncodeSafe(localfile));
        } catch (Exception fe) {
            fe.printStackTrace();
        }
        this.doNetwork();
    }

    // trackname 을 포함하는 .gcd 파일 중 trackname_.gcd, trackname__.gcd 를 제외하고 모두 삭제
    public static void deleteTracksAllOthersGhost(final String trackname) {
        ContextWrapper cw = new ContextWrapper(Gcanvas.mC);
        File f = cw.getFilesDir();
        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matching uses contains, so for trackname "t1" the files "t1_.gcd" and "t1__.gcd"
                // stay, while "t1_3.gcd" and "t10.gcd" are deleted and "t1.txt" is ignored.
                if (filename.contains(trackname + "_.gcd"))
                    return false;
                if (filename.contains(trackname + "__.gcd"))
                    return false;
                if (filename.contains(trackname)) {
                    if (filename.contains(".gcd"))
                        return true;
                }
                return false;
            }
        });
        for (File file : files) {
            Log.d("test", "delete " + file.getName());
            file.delete();
        }
    }

    /**
     * Sends the next chunk of fileI, or finishes with close() when nothing is left; each server
     * acknowledgement calls this again.
     */
    private void transData() {
        stat = FileTransfer.STATE_TRANS_FILE;
        try {
            if (fileI.available() > 0) {
                byte[] read;
                // Chunks are at most 16384 bytes: a 40000-byte file goes out as 16384, 16384 and
                // 7232, and the following acknowledgement finds 0 available and closes.
                if (fileI.available() < 16384)
                    read = new byte[fileI.available()];
                else
                    read = new byte[16384];

                int n = 0;
                // A single read may return fewer bytes, so it repeats until the chunk is full.
                while (n < read.length) {
                    int count = fileI.read(read, n, read.length - n);
                    if (count == -1)
                        throw new EOFException();
                    n += count;
                }
                this.sendBlock(read);
            } else {
                this.close();
            }
        } catch (Exception e) {
            try {
                fileI.close();
            } catch (IOException e1) {
                if (def.bDebug)
                    e1.printStackTrace();
            }
            fileI = null;
            // Ends the run() loop after a read or send failure, and reports it.
            bConnect = false;
            if (callback != null)
                callback.nextFile(0, false);
            e.printStackTrace();
        }
    }

    public void isExist(String name) {
        strLink = makeFolder + name;
        stat = STATE_ISEXIST_FILE;
        this.doNetwork();
    }

    void close() {
        // A failure comes either from an earlier error state or from closing a stream.
        boolean bError = (fState == FileTransfer.STATE_ERROR);
        try {
            if (fileI != null) {
                fileI.close();
            }
        } catch (IOException e) {
            bError = true;
        }
        try {
            if (fileO != null) {
                fileO.close();
            }
        } catch (IOException e) {
            bError = true;
        }

        fileO = null;
        fileI = null;
        if (callback != null) {
            // bConnect takes the callback's answer, so returning false ends the run() loop after
            // this file.
            bConnect = callback.nextFile(readlength, !bError); // 파일 하나 완료될때마다 호출.
        }
        // Set after the callback, so it replaces the state of any request the callback just
        // started.
        fState = STATE_END_OF_DATA;
    }

    public void delete(String name) {
        strLink = makeFolder + name;
        stat = STATE_DELETE_FILE;
        this.doNetwork();
    }

    /**
     * Same header layout as getURL with a fixed first byte, but the payload after byte 15 is not
     * passed through EncryptBuffer.
     */
    private void sendBlock(byte[] tempbuf) throws Exception {
        String strPhone = getPhoneNumber();
        int nLenURL = tempbuf.length;
        byte[] buffer = new byte[nLenURL + 16];
        buffer[0] = (byte) 0xB5;
        buffer[1] = 0;
        // Bytes 2 to 13 hold the phone number and are passed through EncryptBuffer over those 12
        // bytes.
        System.arraycopy(strPhone.getBytes(), 0, buffer, 2, strPhone.length());
        EncryptBuffer(buffer, 2, 12);

        // Payload length is two bytes, low byte first, so a 16384-byte chunk is written as 0x00,
        // 0x40.
        buffer[14] = (byte) (nLenURL & 0xFF);
        buffer[15] = (byte) ((nLenURL >> 8) & 0xFF);
        System.arraycopy(tempbuf, 0, buffer, 16, nLenURL);
        dos.write(buffer);
        dos.flush();
        fState = FileTransfer.STATE_WAIT_FOR_DATA;
    }

    private void getURL(String strURL) throws Exception {
        String strPhone = getPhoneNumber();
        // The path is sent as EUC-KR bytes, and its length is counted in bytes, not chars.
        byte[] korBuffer = strURL.getBytes("euc-kr");
        int nLenURL = korBuffer.length;
        byte[] buffer = new byte[nLenURL + 16];
        // Picks the opcode from stat; only the fallback case bumps cKey, which _Read later
        // compares with the key of a command 1 reply.
        if (stat == STATE_CREATE_FILE) {
            buffer[0] = (byte) 0xB3;
            buffer[1] = (byte) 0x00;
        } else if (stat == STATE_TRANS_FILE) {
            buffer[0] = (byte) 0x37;
            buffer[1] = (byte) 0x00;
        } else if (stat == FileTransfer.STATE_DELETE_FILE) {
            buffer[0] = (byte) 0xB4;
            buffer[1] = (byte) 0x00;
        } else if (stat == FileTransfer.STATE_ISEXIST_FILE) {
            buffer[0] = (byte) 0xB6;
            buffer[1] = (byte) 0x00;
        } else {
            buffer[0] = (byte) 0x85;
            buffer[1] = ++cKey;
        }

        System.arraycopy(strPhone.getBytes(), 0, buffer, 2, strPhone.length());
        EncryptBuffer(buffer, 2, 12);

        buffer[14] = (byte) (nLenURL & 0xFF);
        buffer[15] = (byte) ((nLenURL >> 8) & 0xFF);
        System.arraycopy(korBuffer, 0, buffer, 16, nLenURL);
        // Unlike sendBlock, the path bytes are passed through EncryptBuffer as well.
        EncryptBuffer(buffer, 16, nLenURL);

        dos.write(buffer);
        dos.flush();
        fState = FileTransfer.STATE_WAIT_FOR_DATA;
        // Starts a fresh byte count for this request's data blocks.
        readlength = 0;
    }

    private void parse(int nLen) throws Exception {
        byte[] szData = new byte[nLen];
        int readLen = 0;
        // Reads exactly nLen bytes before writing, looping over short reads and failing on end of
        // stream.
        while (readLen < nLen) {
            int read = dis.read(szData, readLen, nLen - readLen);
            if (read == -1)
                throw new EOFException();
            readLen += read;
        }
        fileO.write(szData);
    }

    // 서버에 갓다받는 통신관련 함수
    public void doNetwork() {
        // A request chained from the callback runs on this thread: its loop goes on reading the
        // new connection.
        if (Thread.currentThread() == _commThread) {
            // Drops the old connection before the chained request opens a new one; the running
            // loop then reads from the new streams.
            disconnect();
            try {
                connect();
                getURL(strLink);
            } catch (Exception e) {
                fState = FileTransfer.STATE_ERROR;
            }
            return;
        }
        // From any other thread a new communication thread is started, and the call returns at
        // once.
        _commThread = new Thread(this);
        _commThread.start();
    }

    public void run() {
        try {
            connect();
            getURL(strLink);
        } catch (Exception e) {
            fState = FileTransfer.STATE_ERROR;
            stateMsg = "Connection Fail " + e;
            // close() reports the failure to the callback; whether the loop then runs depends on
            // bConnect.
            close();
        }
        // Not refreshed for replies or chained requests, so the loop ends with an error 30 seconds
        // after it starts whatever is happening.
        tNoop = System.currentTimeMillis() + 30000;
        while (bConnect) {
            if (tNoop < System.currentTimeMillis()) {
                fState = STATE_ERROR;
                close();
                // Set after close() so the callback's return cannot keep the loop alive after a
                // timeout.
                bConnect = false;
            }
            try {
                // Polls instead of blocking: reads only when bytes are waiting, otherwise yields
                // and checks the deadline again.
                synchronized (dis) {
                    if (dis.available() > 0)
                        _Read();
                    else
                        Thread.yield();
                }
            } catch (Exception e) {
                // An exception after the loop was told to stop is ignored rather than reported a
                // second time.
                if (bConnect) {
                    fState = STATE_ERROR;
                    close();
                }
            }
        } // endwhile
        disconnect();
        _commThread = null;
    }

    public int _Read() throws Exception {
        int cCmd;
        read(_rcvHeader, 0, 1);
        // The command byte is signed, so values above 127 arrive negative.
        cCmd = _rcvHeader[0];
        // 126 은 헤더 없이 명령만 옴
        if (cCmd != 126) {
            read(_rcvHeader, 1, 3);
            int cArrivedKey = _rcvHeader[1];
            // Reply header is command, key, then a 2-byte length read by getShort.
            int wLength = getShort(_rcvHeader, 2);
            nLastCommand = cCmd;

            if (cCmd == 1) {
                // Replies to the fallback request are accepted only when their key equals the cKey
                // sent with it.
                if (cArrivedKey == cKey) {
                    AckReqURL(wLength);
                }
            } else if (cCmd == 51 || cCmd == 53) { // 업로드전송중.
                read(_rcvHeader, 0, 4);
                int result = getInt(_rcvHeader, 0);
                if (result == 0)
                    transData();
                else {
                    fState = STATE_ERROR;
                    close();
                }
            } else if (cCmd == 52 || cCmd == 54) {
                read(_rcvHeader, 0, 4);
                int result = getInt(_rcvHeader, 0);
                // Delete and existence replies carry a 4-byte result that reaches the callback as
                // its fileSize, always with success true.
                bConnect = callback != null && callback.nextFile(result, true);
            } else if (cCmd == 55) {
                // Each command 55 reply is one data block of a download; length 0 marks the end of
                // the file.
                AckReqURL(wLength);
            }
        }
        return cCmd;
    }

    // 데이터 작성 RMS
    public void AckReqURL(int nLen) {
        // Adds before checking, so the final zero-length reply leaves the total as the sum of all
        // blocks.
        readlength += nLen;
        try {
            if (nLen == 0) // 한파일 다받고 넘어옴.
                this.close();
            else
                parse(nLen); // 수신데이터 작성
        } catch (Exception e) {
            // On a write failure, close() gives the callback the bytes counted so far with failure,
            // and the loop stops.
            fState = STATE_ERROR;
            close();
            bConnect = false;
        }
    }
}
