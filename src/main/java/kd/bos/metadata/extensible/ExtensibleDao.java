/*
 * Reads the light-extension configuration of bill and base form models from JSON resources on the
 * classpath: the allowed fields, allowed properties and attribute whitelist from
 * /ExtendControl/LightExtPropertyConfig.json, and the lock types from XKExtPropertyConfig.json.
 * DynamicFormModelExtHandler keeps its own copy of this logic over the _dynamic resource.
 */
package kd.bos.metadata.extensible;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

public class ExtensibleDao {
    private static final Log log = LogFactory.getLog(ExtensibleDao.class);

    private static LocalMemoryCache getLocalCache() {
        // A cache type of its own, because the dynamic copy keeps the same keys, over another
        // resource, in the extconfig cache.
        return (LocalMemoryCache) ThreadCache.get("kd.bos.metadata.extensible.ExtensibleDao", () -> {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(10000);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "lightextconfig", info);
        }, true);
    }

    /**
     * Maps each field of the typeName section to its comma-separated includeProperties; a missing
     * resource or section gives an empty map.
     */
    public static Map<String, Set<String>> getLightProperties(String typeName) {
        String localKey = "light_properties_" + typeName;
        LocalMemoryCache cache = getLocalCache();
        Map<String, Set<String>> propertiesMap = (Map<String, Set<String>>) cache.get(localKey);
        if (propertiesMap == null) {
            propertiesMap = new HashMap<>(16);
            JSONObject data = readJson("/ExtendControl/LightExtPropertyConfig.json");
            JSONArray jsonArray = data == null ? null : data.getJSONArray(typeName);
            for (int i = 0; jsonArray != null && i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String[] split = StringUtils.split(json.getString("includeProperties"), ",");
                propertiesMap.put(json.getString("field"), new HashSet<>(Arrays.asList(split)));
            }
            cache.put(localKey, propertiesMap);
        }
        return propertiesMap;
    }

    /**
     * Looks up the lock type of a property; keys have the form {type}|{modeltype}|{element}|{propertyname},
     * and without an exact match the element, then the model type, then both are left empty.
     */
    public static ExtLockTypeEnum getCommonExtLockType(String type, String modelType, String element, String property) {
        String key = type + "|" + modelType + "|" + element + "|" + property;
        LocalMemoryCache cache = getLocalCache();
        ExtLockTypeEnum lockType = (ExtLockTypeEnum) cache.get(key);
        if (lockType != null)
            return lockType;
        Map<String, ExtPropertyConfig> map = (Map<String, ExtPropertyConfig>) cache.get("extlocktypelist");
        if (map == null) {
            map = loadExtPropertyConfigList();
            cache.put("extlocktypelist", map);
        }
        ExtPropertyConfig result = map.get(key);
        if (result == null)
            result = map.get(type + "|" + modelType + "||" + property);
        if (result == null)
            result = map.get(type + "||" + element + "|" + property);
        if (result == null)
            result = map.get(type + "|||" + property);
        lockType = result == null ? ExtLockTypeEnum.defaults : result.getExtLockType();
        cache.put(key, lockType);
        return lockType;
    }

    private static Map<String, ExtPropertyConfig> loadExtPropertyConfigList() {
        // The BizExtendControl copy takes precedence over the ExtendControl one.
        String path = "/BizExtendControl/XKExtPropertyConfig.json";
        JSONObject data = readJson(path);
        if (data == null) {
            path = "/ExtendControl/XKExtPropertyConfig.json";
            data = readJson(path);
        }
        log.info("XK extended control file : {}", path);
        if (data == null)
            return Collections.emptyMap();
        Map<String, ExtPropertyConfig> extPropertyConfigHashMap = new HashMap<>(16);
        JSONArray list = data.getJSONArray("data");
        for (int i = 0; i < list.size(); i++) {
            JSONObject json = list.getJSONObject(i);
            ExtPropertyConfig config = new ExtPropertyConfig();
            config.setType(json.getString("type"));
            config.setModelType(json.getString("modeltype"));
            config.setElement(json.getString("element"));
            config.setPropertyName(json.getString("propertyname"));
            config.setExtLockType(ExtLockTypeEnum.valueOf(json.getString("locktype")));
            extPropertyConfigHashMap.put(config.getType() + "|" + config.getModelType() + "|" + config.getElement() + "|" + config.getPropertyName(), config);
        }
        return extPropertyConfigHashMap;
    }

    private static JSONObject readJson(String path) {
        try (InputStream stream = ExtensibleDao.class.getResourceAsStream(path)) {
            return stream == null ? null : JSON.parseObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
