// Stand-in for the host platform: builds the request for a permission log row from its arguments.
package kd.bos.permission.log.helper;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermLogReq;

public class PermLogHelper {

    public static PermLogReq wrapOperPermLogReq(Map<String, String> variables, String formNum, String busiType, String op,
        String opBtn, String interfaceMethod) {
        return new PermLogReq(formNum, busiType, op, opBtn, interfaceMethod);
    }
}
