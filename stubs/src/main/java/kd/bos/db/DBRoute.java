// Stand-in for the host platform: the database routes; the stand-in has one H2 database behind every route.
package kd.bos.db;

public enum DBRoute {
    basedata, permission
}
