/*
 * Downloads one remote URL into a local file and reports progress and a final status as
 * DownloadMessage objects posted to an Android Handler. run() checks its inputs, makes sure the
 * local file exists, and reads Content-Length through a first probe connection, trying a second
 * time if the length is still zero. It then opens a fresh connection and copies the body. In
 * ranged mode it sends a Range header and writes into the file at an offset. Otherwise it rewrites
 * the whole file. The volatile mIsRunning flag lets another thread stop the copy loops.
 * setStatusChange() closes the connection and reports how the run ended.
 */
package com.sl.dbfairypark.download;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread implements Runnable, IDownloadThread {

    /**
     * The status field of a message also carries HTTP response codes such as 404, because run()
     * passes a rejected response code straight to setStatusChange().
     */
    public static final int STATUS_FAIL = 255;
    public static final int STATUS_DONE = 0;
    public static final int STATUS_ERROR_TOTAL_SIZE = 1;
    public static final int STATUS_ERROR_FILE_NOT_FOUND = 2;
    public static final int STATUS_ERROR_IO_EXCEPTION = 3;

    /**
     * Used only as the connect timeout of the ranged request; the probe connection and the plain
     * download set no timeout.
     */
    public static final int CONNECTION_TIME_OUT = 60000; //链接超时时间(毫秒)

    /**
     * Set from the probe's Content-Length header. It stays 0 when the header is missing or
     * unparsable, and run() rejects that before it is used as a divisor for percentages.
     */
    private long mTotalLength; // 欲下载的数据总长度
    /**
     * This is an absolute offset in the local file. In ranged mode it starts at mRangeFrom, and
     * otherwise at the field's value, 0 for a new instance.
     */
    private long mCurrentPosition; //下载数据的当前长度

    /**
     * Volatile so that a stopConnection() call made on another thread is seen by the copy loop
     * running in run().
     */
    private volatile boolean mIsRunning;

    private String mSavePath; //保存下载到本地文件中的文件名
    private String mRemoteUrl; //远程文件的下载url
    private Handler mMessageHandler;

    private long mRangeFrom; //要下载到的起始位置
    /**
     * When mRangeFrom is 0 and this is not greater than it, run() does a plain whole-file
     * download. In ranged mode it is raised or lowered to mTotalLength when out of range.
     */
    private long mRangeTo; // 下载完成时的位置

    private Object mTag;
    /**
     * Copied into progress messages as well as status messages.
     */
    private int mStatus; //标记当前的下载状态

    private URL mUrl;
    private HttpURLConnection mConn;

    /**
     * Only stores the arguments. A negative start becomes 0, and no network or file work happens
     * until run() executes.
     */
    public DownloadThread(String remoteUrl, String savePath, long from, long to, Object tag, Handler messageHandler)
    {
        this.mRemoteUrl = remoteUrl;
        this.mSavePath = savePath;
        this.mRangeFrom = from < 0 ? 0 : from;
        this.mRangeTo = to;
        this.mTag = tag;
        this.mMessageHandler = messageHandler;
    }

    public void stopConnection()
    {
        // Clearing the flag makes the copy loops in run() stop before their next read. The
        // connection is left to run(), which may still be using it on its own thread.
        this.mIsRunning = false;
    }

    public boolean isRunning()
    {
        return this.mIsRunning;
    }

    public String getSavePath()
    {
        return this.mSavePath;
    }

    /**
     * <p>函数功能简述：监测当前下载的状态 </p>
     * <p>输入参数及返回值说明：该参数表示当前下载的状态 </p>
     */
    private void setStatusChange(int status, Exception ex)
    {
        // Every status change ends the run: the running flag is cleared and the connection is
        // closed before the message is posted. With no handler the status is still recorded.
        this.mStatus = status;

        stopConnection();
        if (this.mConn != null) {
            this.mConn.disconnect();
            this.mConn = null;
        }

        if(mMessageHandler == null) {
            return;
        }

        DownloadMessage downloadMessage = new DownloadMessage();
        downloadMessage.mRemoteurl = mRemoteUrl;
        downloadMessage.mTag = mTag;
        downloadMessage.mType = DownloadMessage.KEY_MESSAGE_TYPE_STATUS; // 状态变化消息
        downloadMessage.mStatus = mStatus;
        downloadMessage.mSavePath = mSavePath;
        // Only failure paths pass an exception; STATUS_DONE passes null, so mException stays
        // unset.
        if (ex != null) {
            downloadMessage.mException = ex;
        }

        // The receiver tells status and progress apart by the mType field of the DownloadMessage
        // carried in obj.
        Message msg = Message.obtain();
        msg.obj = downloadMessage;
        mMessageHandler.sendMessage(msg);

    }

    /**
     * <p>函数功能简述：通过监听器，通知下载当前进度</p>
     * <p>输入参数及返回值说明：该参数表示当前下载到的位置 </p>
     */
    private void pushProgressChangeListener(long newPosition, long total)
    {
        // The position and total in the message are read from the mCurrentPosition and
        // mTotalLength fields.
        if(mMessageHandler == null) {
            return;
        }

        DownloadMessage downloadMessage = new DownloadMessage();
        downloadMessage.mRemoteurl = mRemoteUrl;
        downloadMessage.mTag = mTag;
        downloadMessage.mType = DownloadMessage.KEY_MESSAGE_TYPE_PROGRESS; // 进度变化消息
        downloadMessage.mStatus = mStatus;
        downloadMessage.mPosition = this.mCurrentPosition;
        downloadMessage.mTotal = this.mTotalLength;

        Message msg = Message.obtain();
        msg.obj = downloadMessage;
        mMessageHandler.sendMessage(msg);
    }

    /**
     * <p>函数功能简述：获取Content-length的大小，其中Content-length为欲下载的远程文件大小</p>
     * <p>输入参数及返回值说明：结果保存为远程文件的数据总长度 </p>
     */
    private void getTotalLength()
    {
        // Any earlier probe is dropped so the retry in run() starts fresh. The connection opened
        // here stays in mConn until run() closes it. Failures and responses other than 200 or 206
        // are swallowed and leave mTotalLength unchanged, so callers detect them by its value.
        if (this.mConn != null)
        {
            this.mConn.disconnect();
            this.mConn = null;
            this.mUrl = null;
        }

        try
        {
            this.mUrl = new URL(this.mRemoteUrl);
            this.mConn = (HttpURLConnection) this.mUrl.openConnection();
            this.mConn.connect();

            int response = this.mConn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL){
                String length = mConn.getHeaderField("Content-Length");
                if(length != null)
                    this.mTotalLength = Long.parseLong(length);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void run()
    {

        // These checks run before mIsRunning is set, yet a failure status is still posted.
        if (null == this.mRemoteUrl || null == this.mSavePath){
            setStatusChange(STATUS_FAIL, new Exception("url or path is null ！"));
            return;
        }

        // A failing createNewFile() is only printed; the exists() check below decides whether to
        // go on.
        File file = new File(this.mSavePath);
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        if (!file.exists()){
            //创建文件失败，停止当前动作
            setStatusChange(STATUS_FAIL, new Exception("create local file failed !"));
            return;
        }
        // The start may equal the file length but not exceed it. For example, with a 1000-byte
        // file a start of 1000 passes and a start of 1001 fails. In whole-file mode the start is
        // 0, so this always passes.
        if (this.mRangeFrom > file.length())
        {
            //分段下载时开始位置已经大于本地文件的总长度,停止当前动作
            setStatusChange(STATUS_FAIL, new Exception("下载的起始位置不能大于本地文件的总长度"));
            return;
        }

        // Set here, so a stopConnection() made earlier is overwritten, while one made from now on
        // makes the copy loops exit.
        this.mIsRunning = true;
        getTotalLength();
        //避免下载文件第一次获取时由于远端服务器返回延迟，导致mTotalLength为0的情况
        if (mTotalLength == 0)
        {
            getTotalLength();
        }
        if (mTotalLength == 0)
        {
            setStatusChange(STATUS_ERROR_TOTAL_SIZE, new Exception("the total length can't hold at the remote file !"));
            return;
        }

        // The probe connection is closed because the Range header must be set on a new connection
        // before it connects.
        if (this.mConn != null)
        {
            this.mConn.disconnect();
            this.mConn = null;
            this.mUrl = null;
        }

        try
        {
            this.mUrl = new URL(this.mRemoteUrl);
            this.mConn = (HttpURLConnection) this.mUrl.openConnection();
            //设置HTTP请求数据段的开始位置和结束位置，保证HTTP请求都能发送到远端服务器上
            if ((mRangeFrom == 0 && mRangeTo > mRangeFrom) || mRangeFrom > 0)
            {
                // For example, with a total of 1000, a start of 200 and an end of 5000, the end
                // becomes 1000 and the header is "bytes=200-1000".
                if (mRangeTo < mRangeFrom || mRangeTo > mTotalLength)
                    mRangeTo = mTotalLength;
                String rangeHeader = "bytes=" + mRangeFrom + "-" + mRangeTo;
                //设置头信息
                mConn.setRequestProperty("Referer", mRemoteUrl);
                mConn.setRequestProperty("Charset", "UTF-8");
                mConn.setRequestProperty("Range", rangeHeader);
                mConn.setRequestProperty("Connection", "Keep-Alive");
                //设置连接超时时间
                mConn.setConnectTimeout(CONNECTION_TIME_OUT);
                mConn.connect();
                //获取服务器返回的数据状态码
                int responseCode = mConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK
                        && responseCode != HttpURLConnection.HTTP_PARTIAL)
                {
                    setStatusChange(responseCode, new Exception("download reponseCode is error ！"));
                    return;
                }
                // A server that ignores Range answers 200 with the whole file, which is then
                // written from byte 0.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    mRangeFrom = 0;
                // Mode "rwd" writes each update synchronously. The seek places the chunk at its
                // absolute offset, and the rest of the file is kept.
                RandomAccessFile threadfile = new RandomAccessFile(
                        mSavePath, "rwd");
                InputStream input = mConn.getInputStream();
                byte[] buffer = new byte[500];
                int offset = 0;
                threadfile.seek(mRangeFrom);
                mCurrentPosition = mRangeFrom;
                //保证当前下载数据的当前长度小于当前文件下载的位置
                int percent = -1;
                // Reading stops when the flag is cleared, at the total, at mRangeTo, or at end of
                // stream. Because the read comes last in the condition, nothing more is read once
                // a bound is reached.
                while (mIsRunning && (mCurrentPosition < mTotalLength)
                        && (mCurrentPosition < mRangeTo)
                        && (offset = input.read(buffer, 0, buffer.length)) != -1)
                {
                    // This trims the last chunk at mRangeTo. For example, at position 900 with an
                    // end of 1000 and a 500-byte read, only 100 bytes are written.
                    if (mCurrentPosition + offset > mRangeTo){
                        offset = (int) (mRangeTo - mCurrentPosition);
                    }
                    threadfile.write(buffer, 0, offset);
                    mCurrentPosition += offset;

                    // The percentage is computed in long arithmetic and posted only when it
                    // changes; starting from -1 makes the first chunk always post. For example, 15
                    // of 1000 bytes gives 1.
                    int percentNew = (int) (mCurrentPosition * 100 / mTotalLength);
                    if (percentNew != percent) {
                        percent = percentNew;
                        pushProgressChangeListener(mCurrentPosition, mTotalLength);
                    }
                }
                threadfile.close();
                input.close();
            }
            else
            {
                // Without append mode this truncates the existing file, so whole-file mode always
                // rewrites it from the start.
                FileOutputStream fos = new FileOutputStream(this.mSavePath);
                DataOutputStream dos = new DataOutputStream(fos);

                BufferedInputStream bis = new BufferedInputStream(
                        this.mConn.getInputStream());
                byte[] buf = new byte[4096];
                int size = 0;
                int percent = -1;
                // The flag is checked before each read, and a result of -1 at end of stream ends
                // the loop.
                while (this.mIsRunning && (size = bis.read(buf)) > 0)
                {
                    dos.write(buf, 0, size);
                    this.mCurrentPosition += size;

                    int percentNew = (int) (mCurrentPosition * 100 / mTotalLength);
                    if (percentNew != percent) {
                        percent = percentNew;
                        pushProgressChangeListener(mCurrentPosition, mTotalLength);
                    }
                }
                bis.close();
                dos.close();
                fos.close();
            }

            // The expected end is the clamped mRangeTo in ranged mode, else mTotalLength. For
            // example, a range of 200 to 1000 needs position 1000; a stop at 700 posts
            // STATUS_FAIL.
            long totalLen = (mRangeFrom == 0 && mRangeTo > mRangeFrom) || mRangeFrom > 0 ?mRangeTo : mTotalLength;

            if (this.mCurrentPosition == totalLen){
                setStatusChange(STATUS_DONE, null);
            }else {
                setStatusChange(STATUS_FAIL, new Exception("下载长度不匹配!"));
            }

            // The status message has already copied both values. Afterwards getSavePath() returns
            // null, and running this instance again fails the null check.
            this.mSavePath = null;
            this.mRemoteUrl = null;
        }
        catch (FileNotFoundException e)
        {
            //文件没发现，停止当前动作
            setStatusChange(STATUS_ERROR_FILE_NOT_FOUND, e);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            //IO出现异常，停止当前动作
            setStatusChange(STATUS_ERROR_IO_EXCEPTION, e);
            e.printStackTrace();
        }

    }
}
