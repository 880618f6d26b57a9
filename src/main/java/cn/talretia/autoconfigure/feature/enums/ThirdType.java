/*
 * Provider names that the OSS and SMS third-type properties choose between.
 */
package cn.talretia.autoconfigure.feature.enums;

public enum ThirdType {
    SYSTEM,
    ALI,
    QINIU,
    TENCENT,
    ;
}
