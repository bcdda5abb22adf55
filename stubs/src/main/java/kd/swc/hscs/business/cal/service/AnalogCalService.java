// Stand-in for the calculation engine's simulated calculation: evaluates a formula row with JEXL
// over the person's item values, overridden by the values in the request.
package kd.swc.hscs.business.cal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AnalogCalService {

    public Map<String, Object> analogCal(Map<String, Object> requestMap) {
        DynamicObject formula = getFormula((Long) requestMap.get("formulaId"));
        Map<String, Object> itemValues = fetchItemData((Long) requestMap.get("calTaskId"), (Long) requestMap.get("calPersonId"),
                formula.getLong("id"), (Map<String, Object>) requestMap.get("spItemDataMap"));
        Object result = new JexlBuilder().create().createExpression(formula.getString("formula"))
                .evaluate(new MapContext(new HashMap<>(itemValues)));
        Map<String, Object> data = new HashMap<>(2);
        data.put("itemValues", itemValues);
        data.put("result", result);
        return data;
    }

    public Map<String, Object> fetchItemData(Long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap) {
        DynamicObject formula = getFormula(formulaId);
        QFilter filter = new QFilter("id", "=", calPersonId);
        filter.and("caltask", "=", calTaskId);
        DynamicObject person = new SWCDataServiceHelper("hsas_calperson").queryOne("", filter.toArray());
        if (person == null) {
            throw new KDBizException("核算人员不在该核算任务中：" + calPersonId);
        }
        DynamicObject personValues = person.getDynamicObject("itemvalues");
        Map<String, Object> itemValues = new HashMap<>(16);
        for (Object code : (List<?>) formula.get("items")) {
            Object value = spItemDataMap != null && spItemDataMap.containsKey(code) ? spItemDataMap.get(code)
                    : personValues == null ? null : personValues.get(code.toString());
            itemValues.put(code.toString(), value);
        }
        return itemValues;
    }

    private DynamicObject getFormula(Long formulaId) {
        DynamicObject formula = new SWCDataServiceHelper("hsas_formula").queryOne(formulaId);
        if (formula == null) {
            throw new KDBizException("模拟计算公式不存在：" + formulaId);
        }
        return formula;
    }
}
