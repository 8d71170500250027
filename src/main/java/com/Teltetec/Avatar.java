package com.Teltetec;

/**
 * 会员头像上传，与 Images 相同：选择图片、上传到站点，以 getParam.UPLOAD_BACK 返回站点保存的文件名
 */
public class Avatar extends Images {
}
