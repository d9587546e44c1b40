/*
 * Applies light-extension rules to a dynamic form model map, reading the allowed fields, allowed
 * properties and lock types from JSON resources on the classpath. filterFieldAttributes is the
 * entry point: it hides unconfigured EntityControl properties, trims each element's properties to
 * its configured set, sets lock types or inherit-only hide actions, and hides elements that are
 * not listed as fields. Parsed configuration is kept in a LocalMemoryCache obtained through
 * ThreadCache, so each resource is normally parsed once for the lifetime of the cache.
 * getLightProperties supplies the field lists, and getCommonExtLockType resolves lock types
 * through progressively wider keys.
 */
package kd.bos.service.metadata.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtPropertyConfig;
import kd.bos.metadata.extensible.ExtensibleDao;

public class DynamicFormModelExtHandler {
    private static final Log log = LogFactory.getLog(DynamicFormModelExtHandler.class);
    private static final String KEY_CATEGORIES = "Categories";
    private static final String KEY_ELEMENTS_TYPE = "ElementTypes";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_PROPERTY_NAME = "PropertyName";
    private static final String KEY_ID = "Id";
    private static final String ENTITY_CONTROL_PROPERTIES = "EntityControl";

    /**
     * Mutates modelMap in place and needs a Categories list containing
     * CategoryHideContainerControl and HideElements entries, because the two findFirst().get()
     * calls throw NoSuchElementException otherwise.
     */
    public static void filterFieldAttributes(Map<String, Object> modelMap, String modelType) {
        // disable editing features and hide the scheme view in the designer
        modelMap.put("disableFeatures", new String[]{"repeat", "copy", "cut", "paste"});
        modelMap.put("hidePropertyViews", new String[]{"scheme"});

        // If LightExtPropertyConfig_dynamic.json is missing or has no FieldProperties array, this
        // map is empty and every element outside the two hidden-element categories is hidden.
        Map<String, Set<String>> fieldsMap = getLightProperties("FieldProperties");
        Set<String> fieldKeys = fieldsMap.keySet();
        Map<String, Set<String>> entityMap = getLightProperties("Attribute");
        // If the Attribute array has no AttributeWhitelist entry, this is null and hideProperties
        // throws NullPointerException on the first property it examines.
        Set<String> attributeWhitelist = entityMap.get("AttributeWhitelist");
        // EntityControl properties are marked Hide first, and hideProperties then runs over the
        // same category and may remove or further annotate them.
        filterFieldApAttributes(modelMap);
        List<Map<String, Object>> allCategories = (List<Map<String, Object>>) modelMap.get(KEY_CATEGORIES);
        Map<String, Object> hideElementGrp = allCategories.stream().filter(category -> "CategoryHideContainerControl".equals(category.get(KEY_ID))).findFirst().get();
        Map<String, Object> hideElementGroup = allCategories.stream().filter(category -> "HideElements".equals(category.get(KEY_ID))).findFirst().get();
        for (Map<String, Object> categoryMap : allCategories) {
            // 1. restrict the properties of each element
            hideProperties(categoryMap, modelType, attributeWhitelist, fieldsMap);
            // The properties of these two categories are still trimmed above, but none of their
            // elements are hidden.
            if ("CategoryHideContainerControl".equals(categoryMap.get(KEY_ID)) || "HideElements".equals(categoryMap.get(KEY_ID)))
                continue;
            List<Map<String, Object>> elements = (List<Map<String, Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
            // 2. hide elements that are not configured as light-extensible fields
            for (Map<String, Object> element : elements) {
                if (!fieldKeys.contains(element.get(KEY_ID))) {
                    element.put("Hide", true);
                }
            }
        }
    }

    private static void hideProperties(Map<String, Object> categoryMap, String modelType, Set<String> attributeWhitelist, Map<String, Set<String>> fieldsMap) {
        List<Map<String, Object>> elementTypeList = (List<Map<String, Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
        for (Map<String, Object> elementTypeMap : elementTypeList) {
            String elementName = (String) elementTypeMap.get(KEY_ID);
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null)
                continue;

            // Example: with the entry TextField -> {Name, Key}, a TextField element holding Name,
            // Key and Width keeps only Name and Key, while an element with no entry keeps
            // everything.
            if (fieldsMap.containsKey(elementName)) {
                propertyList.removeIf(propertyItem -> {
                    String propName = (String) propertyItem.get(KEY_PROPERTY_NAME);
                    Set<String> props = fieldsMap.get(elementName);
                    return !props.contains(propName);
                });
            }

            for (Map<String, Object> property : propertyList) {
                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                if (attributeWhitelist.contains(propertyName)) {
                    // Each whitelisted property costs a lock-type lookup, whose result is stored
                    // in the local cache.
                    ExtLockTypeEnum lockTypeEnum = getCommonExtLockType("Field", modelType, elementName, propertyName);
                    if (lockTypeEnum != null && lockTypeEnum != ExtLockTypeEnum.defaults) {
                        property.put("LockType", lockTypeEnum.name());
                    }
                } else {
                    // Properties that are not whitelisted, Language included, get an action that
                    // hides them on inherited elements.
                    updateActions(property, propertyName);
                }
            }

        }
    }

    /**
     * Adds a hideproperty action that applies to inherited elements.
     * Creates the actions map if there is none, otherwise appends to its items.
     */
    private static void updateActions(Map<String, Object> property, String propertyName) {
        Map<String, Object> actions = (Map<String, Object>) property.get("Action");
        Map<String, Object> itemMap = new HashMap<>();
        // The action runs only where the element's Inherit flag is true; the && true term does not
        // change the result.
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
            // An Action map that already exists must carry a mutable items list, which gets the
            // new item appended.
            List<Object> itemList = (List<Object>) actions.get("items");
            itemList.add(itemMap);
        }
    }

    private static void filterFieldApAttributes(Map<String, Object> modelMap) {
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

    private static void controlProperties(Map<String, Object> categoryMap) {
        Map<String, Set<String>> fieldsMap = getLightProperties(ENTITY_CONTROL_PROPERTIES);
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        Iterator<Object> elementItr = elementTypeList.iterator();
        // One {hide: true} JSONObject is shared by every property hidden in this call, so Hide
        // holds an object here, unlike the boolean set on elements.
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

    private static LocalMemoryCache getLocalCache() {
        // Fetched through ThreadCache under a fixed key; on a miss it is created as the extconfig
        // local memory cache for the current CacheKeyUtil.getAcctId() value, with timeout 3600 and
        // at most 10000 items.
        return (LocalMemoryCache) ThreadCache.get("kd.bos.metadata.extensible.ExtensibleDao_dynamic", () -> {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(10000);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "extconfig", info);
        }, true);
    }

    private static Map<String, Set<String>> getLightProperties(String typeName) {
        // Each config section has its own key; for example, FieldProperties is stored under
        // light_properties_FieldProperties.
        String localKey = "light_properties_" + typeName;
        Map<String, Set<String>> propertiesMap;
        // load from the config file once and keep it in the local cache
        if (getLocalCache().contains(localKey)) {
            propertiesMap = (Map<String, Set<String>>) getLocalCache().get(localKey);
        } else {
            // A missing resource or section yields an empty map, which is cached as well, so the
            // file is not read again for that key until the cache drops the entry.
            propertiesMap = loadLightProperties(typeName);
            getLocalCache().put(localKey, propertiesMap);
        }
        return propertiesMap;
    }

    private static Map<String, Set<String>> loadLightProperties(String typeName) {
        Map<String, Set<String>> properMap = new HashMap<>(16);
        // Every section comes from this one resource, which is reopened and parsed once for each
        // typeName that is not yet cached.
        InputStream lightStream = DynamicFormModelExtHandler.class.getResourceAsStream("/ExtendControl/LightExtPropertyConfig_dynamic.json");
        if (lightStream == null)
            return properMap;
        try {
            JSONObject data = JSON.parseObject(getContent(lightStream));
            JSONArray jsonArray = data.getJSONArray(typeName);
            if (jsonArray == null)
                return properMap;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String incs = json.getString("includeProperties");
                // Each entry maps its field value to the comma-separated names in
                // includeProperties, and a later entry with the same field replaces an earlier
                // one.
                String[] split = StringUtils.split(incs, ",");
                Set<String> propertySet = new HashSet<>(Arrays.asList(split));
                properMap.put(json.getString("field"), propertySet);
            }
            return properMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getContent(InputStream in) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Copies the stream in 1024-byte chunks and decodes the whole buffer as UTF-8 only at
            // end of stream, so a multi-byte character split across two chunks still decodes
            // correctly.
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            in.close();
            byte[] data = bos.toByteArray();
            return new String(data, 0, data.length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Looks up the lock type of a property from the extension property config.
     * Keys have the form {type}|{modeltype}|{element}|{propertyname}; if there is no exact match,
     * the element, then the model type, then both are left empty.
     */
    private static ExtLockTypeEnum getCommonExtLockType(String type, String modelType, String element, String property) {
        // Example: Field, BillFormModel, TextField, Width first tries
        // Field|BillFormModel|TextField|Width, then Field|BillFormModel||Width, then
        // Field||TextField|Width, then Field|||Width.
        String key = type + "|" + modelType + "|" + element + "|" + property;
        if (getLocalCache().contains(key)) {
            return (ExtLockTypeEnum) getLocalCache().get(key);
        }
        Map<String, ExtPropertyConfig> map;
        // The full config list is parsed once and cached under extlocktypelist, alongside the
        // results cached per key.
        if (getLocalCache().contains("extlocktypelist")) {
            map = (Map<String, ExtPropertyConfig>) getLocalCache().get("extlocktypelist");
        } else {
            map = loadExtPropertyConfigList();
            getLocalCache().put("extlocktypelist", map);
        }
        ExtPropertyConfig result = null;
        if (map.containsKey(key))
            result = map.get(key);
        else {
            // Fallback keys with an empty segment match only config entries whose modeltype or
            // element was an empty string, because a value missing from the JSON is concatenated
            // as the text null.
            key = type + "|" + modelType + "||" + property;
            result = map.get(key);
            if (result == null) {
                key = type + "||" + element + "|" + property;
                result = map.get(key);
            }
            if (result == null) {
                key = type + "|||" + property;
                result = map.get(key);
            }
        }
        // The outcome is stored under the last key tried, and it is defaults when no level
        // matched.
        getLocalCache().put(key, result == null ? ExtLockTypeEnum.defaults : result.getExtLockType());
        return result == null ? ExtLockTypeEnum.defaults : result.getExtLockType();
    }

    private static Map<String, ExtPropertyConfig> loadExtPropertyConfigList() {
        // The BizExtendControl copy takes precedence over the ExtendControl one when it exists;
        // with neither, an empty map is returned and cached, so every lookup yields defaults.
        InputStream stream = ExtensibleDao.class.getResourceAsStream("/BizExtendControl/XKExtPropertyConfig.json");
        if (stream == null) {
            stream = ExtensibleDao.class.getResourceAsStream("/ExtendControl/XKExtPropertyConfig.json");
            log.info("XK extended control file : /ExtendControl/XKExtPropertyConfig.json");
        } else {
            log.info("XK extended control file : /BizExtendControl/XKExtPropertyConfig.json");
        }
        if (stream == null)
            return Collections.emptyMap();
        Map<String, ExtPropertyConfig> extPropertyConfigHashMap = new HashMap<>(16);
        try {
            JSONObject data = JSON.parseObject(getContent(stream));
            // The file must contain a data array, and each entry's locktype must name an
            // ExtLockTypeEnum constant, or valueOf throws and the whole load fails.
            JSONArray list = data.getJSONArray("data");
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = list.getJSONObject(i);
                ExtPropertyConfig config = new ExtPropertyConfig();
                config.setType(json.getString("type"));
                config.setModelType(json.getString("modeltype"));
                config.setElement(json.getString("element"));
                config.setPropertyName(json.getString("propertyname"));
                config.setExtLockType(ExtLockTypeEnum.valueOf(json.getString("locktype")));
                // Entries are keyed type|modeltype|element|propertyname to match the lookup keys,
                // and of two entries with the same key the last one is kept.
                extPropertyConfigHashMap.put(config.getType() + "|" + config.getModelType() + "|" + config.getElement() + "|" + config.getPropertyName(), config);
            }
            return extPropertyConfigHashMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
