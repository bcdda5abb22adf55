// Stand-in for the platform's sign-in and data-permission service: no data rule is configured.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityName, String property,
            String permItemId) {
        return null;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityName,
            String permItemId) {
        return new ArrayList<>(0);
    }
}
