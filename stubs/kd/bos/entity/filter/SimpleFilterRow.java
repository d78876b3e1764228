// Plain stand-in for the platform class SimpleFilterRow: one condition of a filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;

    private String compareType;

    private String logic;

    private String leftBracket;

    private String rightBracket;

    private List<FilterValue> value = new ArrayList<>();

    private List<FilterValue> baseDataIds = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Compare type, logic and brackets have only setters here; the platform class also has getters
     * for them.
     */
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }
}
