/*
 * Stand-in for the v3 band SDK's device performer (com.htsmart.wristband): the band is a device that
 * can't be had here. Own code with only the members com.v3.ConnectActivity calls; BandPerformer is the
 * one implementation, over Android's BluetoothAdapter.
 */
package com.htsmart.wristband.performer;

public interface IDevicePerformer {
    int MEASURE_HEART_RATE = 1;
    int MEASURE_BP = 2;

    //连接已配对的手环，address 为空时连第一个已配对的；成功时回调手环地址
    void connect(String address, PerformerCallback callback);

    void disconnect(PerformerCallback callback);

    boolean isConnected();

    //同步数据：回调读数的 JSON 数组
    void syncData(PerformerCallback callback);

    //读取闹钟：回调闹钟的 JSON 数组
    void readAlarms(PerformerCallback callback);

    //开启消息提醒
    void openNotification(PerformerCallback callback);

    //查找手环（手环振动）
    void findBand(PerformerCallback callback);

    //遥控拍照模式
    void openCamera(PerformerCallback callback);

    //开始测量：测得后回调结果的 JSON
    void startMeasure(int type, PerformerCallback callback);

    void stopMeasure(int type, PerformerCallback callback);
}
