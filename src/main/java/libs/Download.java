/*
 * Enqueues a file download through Android's DownloadManager and reports its state to the caller's
 * Handler. It sends what=3 with an int "progress" percentage in the data Bundle, what=4 on success
 * and -1 on failure. After start() enqueues the request, checkDownloadStatus() reads the row for
 * mTaskId. While the download is unfinished it schedules a one-shot TimerTask one second later;
 * that task posts to the internal handler, which forwards the progress and calls
 * checkDownloadStatus() again, giving a poll about once a second until a final status. A
 * completion broadcast also triggers a re-check, and the methods share the query, cursor, timer,
 * task and progress fields.
 */
package libs;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Download {
    public String murl;
    public String path;
    private Cursor cursor;
    public DownloadManager.Request request;
    private  DownloadManager.Query query ;
    private DownloadManager mDownloadManager;
    public long mTaskId;
    private  Context mContext;
    private Handler mHandler;
     Timer timer = new Timer();
     TimerTask task = null;
    public ScheduledExecutorService scheduledExecutorService;
    private int progress;

    public Download(String URL, Handler handler, Context context, long id){
        mHandler=handler;
        mContext=context;
        murl=URL;
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The constructor's id is only a starting filter; checkDownloadStatus replaces it with the
        // id returned by enqueue before every query.
        query = new DownloadManager.Query().setFilterById(id);
        // Default subdirectory used by start(filename) unless start(path, filename) sets another
        // one first.
        path="/download/";
        request =  new DownloadManager.Request(Uri.parse(URL));
    }
    public void start(String path,String filename){
        this.path=path;
        start(filename);
    }


    public void start(String filename){
        // The path is a directory under the shared external storage root, not an absolute file
        // path.
        request.setDestinationInExternalPublicDir(path, filename);    //存放到外部存储路径
        request.setAllowedOverRoaming(false);                       //不允许漫游
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);   //仅允许WIFI情况下下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);  //设置下载成功后有提示
        request.setVisibleInDownloadsUi(true);
        // The returned id is the only link between this object and the DownloadManager row; every
        // later status query filters on it.
        mTaskId = mDownloadManager.enqueue(request);
        mDownloadManager.getUriForDownloadedFile(mTaskId);
        // The receiver is registered on every start() call and listens for completion of any
        // download, not only this one.
        mContext.registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        checkDownloadStatus();
    }
    /**
     * ContentObserver whose onChange re-queries the row in a loop, posting what=3 with the
     * percentage on each pass until the status becomes successful. Because the Handler is passed
     * to super, onChange is delivered on that Handler's thread. Its constructor also fills the
     * shared scheduledExecutorService field.
     */
    class DownloadStatusObserver extends ContentObserver{
        public DownloadStatusObserver(){
            super(mHandler);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();//创建一个单线程执行程序，它可安排在给定延迟后运行命令或者定期地执行。

        }


        @Override
        public void onChange(boolean selfChange) {

            Log.e("onChange","ok");
            boolean loading=true;

            while (loading){

                cursor = mDownloadManager.query(query);
                cursor.moveToFirst();

                int downloaded  = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Integer percentage, e.g. 300 of 1200 bytes gives 30000/1200 = 30.
                progress=(downloaded * 100)/totalSize;
                // 关闭游标前读取状态
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                cursor.close();
                Message msg=new Message();
                msg.what=3;
                msg.getData().putInt("progress",progress);
                mHandler.sendMessage(msg);

                if(status==DownloadManager.STATUS_SUCCESSFUL){
                        loading=false;



                }
            }


        }

    }
    /**
     * Reads the current status of mTaskId and either reports a final result or schedules the next
     * poll, so each call continues or ends the one-second polling cycle.
     */
    private void checkDownloadStatus() {
        query.setFilterById(mTaskId);
        cursor = mDownloadManager.query(query);
        if (cursor.moveToFirst()) {
            // Any pending poll is cancelled before the new status is handled, so at most one
            // scheduled task is outstanding.
            if (task!= null) {
               timer.cancel();
                task=null;
            }
            int downloadStatus =cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (downloadStatus) {
                // Paused and pending have no break, so they fall through into the running case:
                // they log each later message and also compute progress and schedule the next
                // poll.
                case DownloadManager.STATUS_PAUSED:
                    Log.i("downstatus", ">>>下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.i("downstatus", ">>>下载延迟");
                case DownloadManager.STATUS_RUNNING:
                    Log.i("downstatus", ">>>正在下载");
                    float bytes_downloaded =cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    float bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // A positive total gives, e.g., 512 downloaded of 2048 → 51200/2048 = 25,
                    // while a total of 0 or -1 reports 0.
                    progress=bytes_total>0 ? (int) (((bytes_downloaded * 100) / bytes_total)) : 0;//总大小未知时为 -1
                    // Fraction form, e.g. 0.25, used only for logging.
                    float progress2=bytes_downloaded/bytes_total;

                    Log.e("=", "==================================");
                    Log.e("bytes_downloaded",String.valueOf(bytes_downloaded));
                    Log.e("bytes_total",String.valueOf(bytes_total));
                    Log.e("progress",String.valueOf(progress));
                    Log.e("progress2",String.valueOf(progress2));
                    Log.e("=", "==================================");




                    cursor.close();
                    // A cancelled java.util.Timer cannot accept new tasks, so a fresh Timer is
                    // created before scheduling.
                    timer.cancel();
                    timer=new Timer();
                    task= new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 3;
                            message.getData().putInt("progress", progress);
                            // The task runs on the Timer thread and posts to the internal handler,
                            // so the forwarding and the next checkDownloadStatus call happen on
                            // that handler's looper thread.
                            handler.sendMessage(message);
                        }
                    };

                    // One-shot delay of 1000 ms; the repetition comes only from the handler
                    // calling checkDownloadStatus again.
                    timer.schedule(task, 1000);

                    break;
                // Success and failure schedule no task, which ends the polling cycle.
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.i("downstatus", ">>>下载完成");
                    Message message = new Message();
                    message.what = 4;
                    mHandler.sendMessage(message);

                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.i("downstatus", ">>>下载失败");
                    mHandler.sendEmptyMessage(-1);//通知调用者下载失败

                    break;
            }
        }
        // This also closes the cursor when the query returned no row for mTaskId.
        cursor.close();
    }
    /**
     * Because checkDownloadStatus filters on mTaskId, a broadcast for another download only
     * re-reports this download's current state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the Download.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                Message message = new Message();
                message.what = 3;
                message.getData().putInt("progress", msg.getData().getInt("progress"));
                mHandler.sendMessage(message);
                // Re-polling after forwarding keeps the cycle running: check, schedule, forward,
                // check again.
                checkDownloadStatus();
            }
            super.handleMessage(msg);
        }
    };
}
