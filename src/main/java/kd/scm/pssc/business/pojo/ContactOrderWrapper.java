/*
 * Lists framework purchase contracts that can serve each task. It loads the tasks, then queries
 * conm_purcontract for each one by the task's purchase organisation and material. Every matching
 * contract row is tagged with the task number and all rows are collected into one DataSet.
 */
package kd.scm.pssc.business.pojo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务匹配的有效框架采购合同
 */
public class ContactOrderWrapper {

    /**
     * 与任务的采购组织和物料匹配、今天在有效期内的已审核框架合同，每个匹配一行（tasknumber_repeat为任务编号）
     */
    public DataSet getContactDataSet(Set<Long> taskIds) {
        // 截止日期当天仍有效，按今天零点比较
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        List<DynamicObject> rows = new ArrayList<>();
        // Only number, purorg and material are loaded, which are the fields the contract query
        // needs.
        for (DynamicObject task : BusinessDataServiceHelper.load("pssc_mytask", "number,purorg,material",
                new QFilter("id", "in", taskIds).toArray())) {
            QFilter filter = new QFilter("org", "=", task.getLong("purorg"));
            // Keeps contracts that are framework contracts, have billstatus "C", and cover today,
            // inclusive of both begin and end dates.
            filter.and("billentry.material", "=", task.getLong("material")).and("isframework", "=", Boolean.TRUE)
                    .and("billstatus", "=", "C").and("biztimebegin", "<=", today).and("biztimeend", ">=", today);
            for (DynamicObject contract : QueryServiceHelper.query("conm_purcontract", "id contractid,billno contractno", filter.toArray())) {
                // A task with two matching contracts yields two rows, both tagged with that task's
                // number.
                contract.set("tasknumber_repeat", task.getString("number"));
                rows.add(contract);
            }
        }
        return new DataSet(rows);
    }
}
