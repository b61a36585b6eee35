// Stand-in for the host platform: how imported permission rows are taken, as new ones here.
package kd.bos.permission.enums;

public enum EnumsImportType {
    NEW
}
