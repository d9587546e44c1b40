package kd.bos.metadata.extensible;

/**
 * Lock type of an extensible property, named by the locktype entries of XKExtPropertyConfig.json;
 * defaults leaves the property as it is.
 */
public enum ExtLockTypeEnum {
    defaults,
    lock
}
