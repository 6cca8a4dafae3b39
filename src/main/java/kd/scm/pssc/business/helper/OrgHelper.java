/*
 * Lists the organisations the current user may use for an entity and view type, read from
 * perm_userorg.
 */
package kd.scm.pssc.business.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限
 */
public class OrgHelper {

    /**
     * 当前用户在该实体上有权使用的该视图下的组织（权限记录perm_userorg）
     */
    public static List<Long> getHasPermissionOrg(String entityId, String viewType, IFormView view) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("entity", "=", entityId).and("viewtype", "=", viewType);
        // One id per permission row, in query order. Duplicate rows give duplicate ids, and no
        // rows give an empty list.
        return QueryServiceHelper.query("perm_userorg", "org", filter.toArray()).stream()
                .map(row -> row.getLong("org")).collect(Collectors.toList());
    }
}
