/*
 * Holds four image header fields, set directly from its package and read through same-named
 * accessors; uid() returns the array itself.
 */
package com.melnovan.bluetooth.le.oad;

/**
 * 固件镜像的数据结构
 */
public class OADImageHdr {

    short ver;
    short len;
    char imgType;
    byte[] uid = new byte[4];

    public short ver() {
        return this.ver;
    }

    public short len() {
        return this.len;
    }

    public char imgType() {
        return this.imgType;
    }

    public byte[] uid() {
        return this.uid;
    }
}
