/*
 * Adjusts a form designer model map in place for light extension, choosing the rules by model
 * type. For bill and base form models it disables copy-style editing features, hides EntityControl
 * properties that are not configured, trims each element's properties and then locks them or hides
 * them on inherited elements, and marks unconfigured elements hidden. Dynamic form models are
 * passed to DynamicFormModelExtHandler, while list and mobile bill models only get the plugin
 * properties of their form elements hidden. The model must hold a Categories list of maps, each
 * with ElementTypes entries that carry an Id and optionally a Properties list.
 */
package kd.bos.service.metadata.design;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.service.metadata.IDomainModelTypeExtHandler;

public class DomainModelTypeExtHandler implements IDomainModelTypeExtHandler {
    private static final Log log = LogFactory.getLog(DomainModelTypeExtHandler.class);
    private static final String KEY_CATEGORIES = "Categories";
    private static final String KEY_ELEMENTS_TYPE = "ElementTypes";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_PROPERTY_NAME = "PropertyName";
    private static final String KEY_ID = "Id";
    private static final String FIELD_PROPERTIES = "FieldProperties";
    private static final String ENTITY_CONTROL_PROPERTIES = "EntityControl";
    /**
     * Ids of the form-level elements whose Plugins and JSPlugins properties controlPlugins hides;
     * elements with any other Id are left unchanged there.
     */
    private static final Set<String> formApElements = new HashSet<>(Arrays.asList("FormAp", "BillFormAp", "ListFormAp", "MobileBillFormAp", "MobileListFormAp", "MobileFormAp"));

    /**
     * Mutates modelMap in place and returns nothing; any model type not named in the switch
     * reaches default and the map is left untouched.
     */
    public void lightExtHandler(Map<String, Object> modelMap, String modelType) {
        log.info("\u5f00\u59cb\u8f7b\u6269\u5c55\u5c5e\u6027\u63a7\u5236\uff0cmodelType={}", modelType);
        switch (modelType) {
            case "DynamicFormModel":
                // DynamicFormModel reads its field lists from the JSON config cached by
                // DynamicFormModelExtHandler instead of going through ExtensibleDao.
                DynamicFormModelExtHandler.filterFieldAttributes(modelMap, modelType);
                break;
            case "BillFormModel":
            case "BaseFormModel":
                filterFieldAttributes(modelMap, modelType);
                break;
            case "BillListCardViewModel":
            case "MobileListModel":
            case "MobileBillFormModel":
                // These models keep all fields and elements; only the style and scheme views and
                // the plugin properties of form elements are hidden.
                controlPlugins(modelMap);
                break;
            default:
                break;
        }
    }

    private static void filterFieldAttributes(Map<String, Object> modelMap, String modelType) {
        // disable editing features and hide the scheme view in the designer
        modelMap.put("disableFeatures", new String[]{"repeat", "copy", "cut", "paste"});
        modelMap.put("hidePropertyViews", new String[]{"scheme"});

        // fieldsMap maps an element Id to the property names it may show, and its key set also
        // lists the elements that stay visible.
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(FIELD_PROPERTIES);
        Set<String> fieldKeys = fieldsMap.keySet();
        Map<String, Set<String>> entityMap = ExtensibleDao.getLightProperties("Attribute");
        // attributeWhitelist must be present, because hideProperties calls contains on it for
        // every property that survives trimming.
        Set<String> attributeWhitelist = entityMap.get("AttributeWhitelist");
        // Runs before the per-category loop, so EntityControl properties are already marked Hide
        // when hideProperties later trims and annotates the same category.
        filterFieldApAttributes(modelMap);
        List<Map<String, Object>> allCategories = (List<Map<String, Object>>) modelMap.get(KEY_CATEGORIES);
        // findFirst().get() throws NoSuchElementException when no category has this Id, so the
        // model must contain both a CategoryHideContainerControl and a HideElements category.
        Map<String, Object> hideElementGrp = allCategories.stream().filter(category -> "CategoryHideContainerControl".equals(category.get(KEY_ID))).findFirst().get();
        Map<String, Object> hideElementGroup = allCategories.stream().filter(category -> "HideElements".equals(category.get(KEY_ID))).findFirst().get();
        for (Map<String, Object> categoryMap : allCategories) {
            // 1. restrict the properties of each element
            hideProperties(categoryMap, modelType, attributeWhitelist, fieldsMap);
            // The properties of these two categories are still restricted above, but their
            // elements are exempt from the hiding below.
            if ("CategoryHideContainerControl".equals(categoryMap.get(KEY_ID)) || "HideElements".equals(categoryMap.get(KEY_ID)))
                continue;
            List<Map<String, Object>> elements = (List<Map<String, Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
            // 2. hide elements that are not configured as light-extensible fields
            for (Map<String, Object> element : elements) {
                // Example: with fieldsMap keys {A, B}, an element with Id C in an ordinary
                // category gets Hide set to true, while A and B keep whatever Hide value they had.
                if (!fieldKeys.contains(element.get(KEY_ID))) {
                    element.put("Hide", true);
                }
            }
        }
    }


    /**
     * Applies the entity control restrictions to the EntityControl category.
     *
     * @param modelMap
     */
    private static void filterFieldApAttributes(Map<String, Object> modelMap) {
        // Only the Categories entry is read, and every category whose Id is EntityControl is
        // passed to controlProperties.
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    String name = (String) categoryMap.get(KEY_ID);
                    if (ENTITY_CONTROL_PROPERTIES.equals(name)) {
                        controlProperties(categoryMap);
                    }
                }
            }
        }
    }

    /**
     * Hides the style and scheme views and the Plugins and JSPlugins properties of form elements.
     *
     * @param modelMap
     */
    private static void controlPlugins(Map<String, Object> modelMap) {
        // Overwrites any hidePropertyViews value already present in the map.
        modelMap.put("hidePropertyViews", new String[]{"style", "scheme"});
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
                    Iterator<Object> elementItr = elementTypeList.iterator();
                    // One {hide: true} JSONObject is created per category and shared by every
                    // property it marks, so Hide holds an object here rather than the plain
                    // boolean used for elements.
                    JSONObject hide = new JSONObject();
                    hide.put("hide", true);
                    while (elementItr.hasNext()) {
                        Map<String, Object> elementTypeMap = (Map<String, Object>) elementItr.next();
                        String elementName = (String) elementTypeMap.get(KEY_ID);
                        if (formApElements.contains(elementName)) {
                            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
                            // Form elements without a Properties list are skipped.
                            if (propertyList == null)
                                continue;
                            for (Object propertyObj : propertyList) {
                                Map<String, Object> property = (Map<String, Object>) propertyObj;
                                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                                if ("Plugins".equals(propertyName) || "JSPlugins".equals(propertyName))
                                    property.put("Hide", hide);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes properties that are not configured for an element; whitelisted attributes get their
     * lock type, all other properties are hidden for inherited elements.
     *
     * @param categoryMap
     * @param modelType
     * @param attributeWhitelist
     * @param fieldsMap
     */
    private static void hideProperties(Map<String, Object> categoryMap, String modelType, Set<String> attributeWhitelist, Map<String, Set<String>> fieldsMap) {
        List<Map<String, Object>> elementTypeList = (List<Map<String, Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
        for (Map<String, Object> elementTypeMap : elementTypeList) {
            String elementName = (String) elementTypeMap.get(KEY_ID);
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null)
                continue;

            // Elements with no entry in fieldsMap keep all their properties, while configured ones
            // lose every property whose name is not in their set; for example, set {x, y} applied
            // to properties x, y, z leaves x and y.
            if (fieldsMap.containsKey(elementName)) {
                propertyList.removeIf(propertyItem -> {
                    String propName = (String) propertyItem.get(KEY_PROPERTY_NAME);
                    Set<String> props = fieldsMap.get(elementName);
                    return !props.contains(propName);
                });
            }

            for (Map<String, Object> property : propertyList) {
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                // Whitelisted properties stay editable and only receive a LockType from the
                // config, while every other remaining property gets a hideproperty action for
                // inherited elements.
                if (attributeWhitelist.contains(propertyName)) {
                    ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field", modelType, elementName, propertyName);
                    // A null or defaults lock type leaves any LockType already on the property
                    // unchanged.
                    if (lockTypeEnum != null && lockTypeEnum != ExtLockTypeEnum.defaults) {
                        property.put("LockType", lockTypeEnum.name());
                    }
                } else {
                    updateActions(property, propertyName);
                }
            }
        }
    }

    private static void controlProperties(Map<String, Object> categoryMap) {
        // Reads the EntityControl allow-lists on each call, and element Ids without an entry keep
        // all their properties visible.
        Map<String, Set<String>> fieldsMap = ExtensibleDao.getLightProperties(ENTITY_CONTROL_PROPERTIES);
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        JSONObject hide = new JSONObject();
        hide.put("hide", true);
        while (elementItr.hasNext()) {
            Map<String, Object> elementTypeMap = (Map<String, Object>) elementItr.next();
            String elementName = (String) elementTypeMap.get(KEY_ID);
            Set<String> propertiesSet = fieldsMap.get(elementName);
            if (propertiesSet == null)
                continue;
            // hide every property that is not configured for this element
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null)
                continue;
            for (Object propertyObj : propertyList) {
                Map<String, Object> property = (Map<String, Object>) propertyObj;
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                if (!propertiesSet.contains(propertyName)) {
                    property.put("Hide", hide);
                }
            }
        }
    }

    /**
     * Adds a hideproperty action that applies to inherited elements.
     * Creates the actions map if there is none, otherwise appends to its items.
     */
    private static void updateActions(Map<String, Object> property, String propertyName) {
        // Language properties never receive the hide action, so they stay visible on inherited
        // elements even when they are not whitelisted.
        if ("Language".equals(propertyName)) {
            return;
        }
        Map<String, Object> actions = (Map<String, Object>) property.get("Action");
        Map<String, Object> itemMap = new HashMap<>();
        // The action fires only where the element's Inherit flag is true; the trailing && true
        // leaves that result unchanged.
        itemMap.put("condition", "is('Inherit', true) && true");
        Map<String, Object> actionMap = new HashMap<>();
        actionMap.put("name", "hideproperty");
        actionMap.put("args", Collections.singletonList(propertyName));
        itemMap.put("action", actionMap);
        if (actions == null) {
            actions = new HashMap<>();
            property.put("Action", actions);
            List<Object> itemList = new ArrayList<>();
            itemList.add(itemMap);
            actions.put("items", itemList);
        } else {
            // An existing Action map must already hold a mutable items list, and the new item is
            // appended after the items it has.
            List<Object> itemList = (List<Object>) actions.get("items");
            itemList.add(itemMap);
        }
    }
}
