package kd.bos.service.metadata;

import java.util.Map;

/**
 * Applies the light extension rules of a model type to a designer model map in place; the
 * designer service calls the handler through this interface.
 */
public interface IDomainModelTypeExtHandler {
    void lightExtHandler(Map<String, Object> modelMap, String modelType);
}
