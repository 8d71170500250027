package libs.download.network;

/**
 * 文件下载器，notFinish_ 置为 false 表示下载结束或停止
 */
public class FileDownloader {
    public boolean notFinish_ = true;
}
