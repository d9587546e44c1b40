/*
 * Holds one lock-type rule read by ExtensibleDao.loadExtPropertyConfigList, which fills the four
 * names and the lock type from each data entry and keys the rule by type, model type, element and
 * property name joined with '|'.
 */
package kd.bos.metadata.extensible;

/**
 * One entry of XKExtPropertyConfig.json: the lock type of a property for a type, model type and
 * element.
 */
public class ExtPropertyConfig {
    private String type;
    private String modelType;
    /**
     * An entry with an empty element gives a key with nothing between two bars, which
     * getCommonExtLockType tries when the exact element key has no match.
     */
    private String element;
    private String propertyName;
    private ExtLockTypeEnum extLockType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public ExtLockTypeEnum getExtLockType() {
        return extLockType;
    }

    public void setExtLockType(ExtLockTypeEnum extLockType) {
        this.extLockType = extLockType;
    }
}
