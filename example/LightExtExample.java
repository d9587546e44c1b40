/*
 * Example host: does the designer service's part and no more. Reads a model from a JSON file,
 * hands it to the light extension handler through IDomainModelTypeExtHandler and prints the model.
 * Usage: LightExtExample <modelType> <model.json>
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.service.metadata.IDomainModelTypeExtHandler;
import kd.bos.service.metadata.design.DomainModelTypeExtHandler;

public class LightExtExample {
    public static void main(String[] args) throws Exception {
        Map<String, Object> model = JSON.parseObject(Files.readString(Path.of(args[1])), Feature.OrderedField);
        IDomainModelTypeExtHandler handler = new DomainModelTypeExtHandler();
        handler.lightExtHandler(model, args[0]);
        // the Hide objects are shared between properties, so references are written out in full
        System.out.println(JSON.toJSONString(model, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
