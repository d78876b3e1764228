// Plain stand-in for the platform enum CompareTypeEnum: the compare types that the code uses.
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    NOTIN, CHECKBOXEQUAL;

    public String getId() {
        return name();
    }
}
