/*
 * Wraps one '#'-separated line of the Unity resource list. It keeps the raw text and takes path,
 * size, pre-update flag and MD5 from fixed field positions.
 */
package my.alvinex.common.data.version.base;

import my.alvinex.common.utility.WZDebug;

/**
 * version.txt中Unity列表里的一个元素
 *
 */
public class UnityResItem {

    public String info = "";//原始信息
    public String filePath = "";
    public long fileSize = 0L;
    public long isNeedPreUpdate = 0;
    public String md5 = "";

    public UnityResItem(String info) {
        this.Parse(info);
    }

   //解析原始信息，以#分隔的字段
    public void Parse(String info) {
        this.info = info;
        String[] fields = info.split("#");
        // Needs at least six fields. String.split drops trailing empty fields, so a line ending in
        // an empty MD5 is skipped and every parsed field keeps its earlier value.
        if(fields.length > 5) {
            this.filePath = fields[0];
            try {
                this.fileSize = Long.parseLong(fields[1]);
            }catch(Exception e){
                WZDebug.LogError(this.filePath + ":fileSize解析异常");
            }
            try {
                this.isNeedPreUpdate = Long.parseLong(fields[4]);
            }catch(Exception e){
                WZDebug.LogError(this.filePath + ":isNeedPreUpdate解析异常");
            }
            this.md5 = fields[5];
        }
    }
}
