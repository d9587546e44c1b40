/*
 * Runs the handler on a freshly parsed example/sample-model.json for several model types and
 * checks the changed model through small lookup helpers. element finds an element type by category
 * Id and element Id, and property finds a property by name. Each test parses the sample again,
 * because run changes the model it is given and returns that same object. The checks cover
 * disabled features, hidden property views, Hide markers, which properties remain, LockType values
 * and the Action items added to a property.
 */
package kd.bos.service.metadata.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import kd.bos.service.metadata.IDomainModelTypeExtHandler;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the handler on example/sample-model.json with the shipped config, as the example host does. */
class DomainModelTypeExtHandlerTest {
    /**
     * The expected Hide value of a hidden property; Map.of compares by entries, so it equals the
     * parsed JSONObject when the keys and values match.
     */
    private static final Map<String, Object> HIDE = Map.of("hide", true);

    private static JSONObject sample() throws IOException {
        return JSON.parseObject(Files.readString(Path.of("example/sample-model.json")), Feature.OrderedField);
    }

    private static JSONObject run(JSONObject model, String modelType) {
        IDomainModelTypeExtHandler handler = new DomainModelTypeExtHandler();
        handler.lightExtHandler(model, modelType);
        return model;
    }

    private static JSONObject element(JSONObject model, String category, String id) {
        // Searches every category whose Id matches, then its ElementTypes; orElseThrow raises
        // NoSuchElementException when nothing matches, which fails the test.
        return model.getJSONArray("Categories").stream().map(JSONObject.class::cast)
                .filter(c -> category.equals(c.get("Id"))).flatMap(c -> c.getJSONArray("ElementTypes").stream())
                .map(JSONObject.class::cast).filter(e -> id.equals(e.get("Id"))).findFirst().orElseThrow();
    }

    private static JSONObject property(JSONObject element, String name) {
        return element.getJSONArray("Properties").stream().map(JSONObject.class::cast)
                .filter(p -> name.equals(p.get("PropertyName"))).findFirst().orElseThrow();
    }

    private static List<String> propertyNames(JSONObject element) {
        return element.getJSONArray("Properties").stream().map(p -> ((JSONObject) p).getString("PropertyName")).collect(Collectors.toList());
    }

    /** True when the property's last action item hides it on inherited elements. */
    private static boolean hiddenOnInherit(JSONObject property) {
        JSONObject action = property.getJSONObject("Action");
        if (action == null)
            return false;
        List<Object> items = action.getJSONArray("items");
        // Compares by value, so the last item must hold exactly this condition and an action named
        // hideproperty whose only argument is the property's own name; an empty items list throws
        // instead of returning false.
        return items.get(items.size() - 1).equals(Map.of("condition", "is('Inherit', true) && true",
                "action", Map.of("name", "hideproperty", "args", List.of(property.getString("PropertyName")))));
    }

    @Test
    void billFormModelTrimsLocksAndHides() throws IOException {
        JSONObject model = run(sample(), "BillFormModel");
        // The casts require Java String arrays under these keys; a JSONArray there would fail with
        // ClassCastException.
        assertArrayEquals(new String[]{"repeat", "copy", "cut", "paste"}, (String[]) model.get("disableFeatures"));
        assertArrayEquals(new String[]{"scheme"}, (String[]) model.get("hidePropertyViews"));

        JSONObject entry = element(model, "EntityControl", "EntryEntity");
        assertEquals(HIDE, property(entry, "ShowSeq").get("Hide"));
        assertNull(property(entry, "Name").get("Hide"));

        JSONObject text = element(model, "Fields", "TextField");
        // TextField must keep exactly these seven properties, in this order.
        assertEquals(List.of("Name", "Key", "Language", "MustInput", "Visible", "Width", "DefValue"), propertyNames(text));
        assertEquals("lock", property(text, "MustInput").get("LockType"));
        assertNull(property(text, "MustInput").get("Action"));
        assertTrue(hiddenOnInherit(property(text, "Name")));
        assertNull(property(text, "Language").get("Action"));
        // HideField's Name gets the same hide-on-inherit item as TextField's Name.
        assertTrue(hiddenOnInherit(property(element(model, "HideElements", "HideField"), "Name")));

        // Element-level Hide is true on DateField and EntryEntity and absent on TextField,
        // FlexPanelAp and HideField.
        assertNull(text.get("Hide"));
        assertEquals(true, element(model, "Fields", "DateField").get("Hide"));
        assertEquals(true, entry.get("Hide"));
        assertNull(element(model, "CategoryHideContainerControl", "FlexPanelAp").get("Hide"));
        assertNull(element(model, "HideElements", "HideField").get("Hide"));
    }

    @Test
    void dynamicFormModelUsesTheDynamicConfigAndHidesLanguage() throws IOException {
        // BillFormModel first, so that its cached config must not leak into the dynamic one
        run(sample(), "BillFormModel");
        JSONObject model = run(sample(), "DynamicFormModel");
        assertArrayEquals(new String[]{"repeat", "copy", "cut", "paste"}, (String[]) model.get("disableFeatures"));
        assertEquals(HIDE, property(element(model, "EntityControl", "EntryEntity"), "ShowSeq").get("Hide"));

        JSONObject text = element(model, "Fields", "TextField");
        // Compared with the bill run, MustInput and DefValue are gone, and Language, not Name, is
        // hidden on inherit.
        assertEquals(List.of("Name", "Key", "Language", "Visible", "Width"), propertyNames(text));
        assertTrue(hiddenOnInherit(property(text, "Language")));
        assertEquals("lock", property(text, "Width").get("LockType"));
        assertNull(property(text, "Visible").get("LockType"));
        assertNull(property(text, "Visible").get("Action"));
        assertNull(text.get("Hide"));
        assertEquals(true, element(model, "Fields", "DateField").get("Hide"));
        assertNull(element(model, "HideElements", "HideField").get("Hide"));
    }

    @Test
    void mobileAndListModelsHideOnlyFormPlugins() throws IOException {
        // All three model types must give the same result; the message argument names the type
        // that failed.
        for (String modelType : List.of("MobileBillFormModel", "MobileListModel", "BillListCardViewModel")) {
            JSONObject model = run(sample(), modelType);
            assertArrayEquals(new String[]{"style", "scheme"}, (String[]) model.get("hidePropertyViews"), modelType);
            assertNull(model.get("disableFeatures"), modelType);
            JSONObject form = element(model, "Fields", "BillFormAp");
            assertEquals(HIDE, property(form, "Plugins").get("Hide"), modelType);
            assertEquals(HIDE, property(form, "JSPlugins").get("Hide"), modelType);
            assertNull(property(form, "Name").get("Hide"), modelType);
            assertNull(property(element(model, "Fields", "DateField"), "Plugins").get("Hide"), modelType);
            // Eight properties remain here, against the seven kept for BillFormModel.
            assertEquals(8, propertyNames(element(model, "Fields", "TextField")).size(), modelType);
        }
    }

    @Test
    void otherModelTypeLeavesTheModelUntouched() throws IOException {
        // Deep equality with a freshly parsed sample shows that ReportFormModel changes nothing in
        // the model.
        assertEquals(sample(), run(sample(), "ReportFormModel"));
    }

    @Test
    void lockTypeFallsBackToModelTypeThenElementThenPropertyOnly() throws IOException {
        JSONObject bill = element(run(sample(), "BillFormModel"), "Fields", "TextField");
        JSONObject base = element(run(sample(), "BaseFormModel"), "Fields", "TextField");
        // Visible is locked only for BillFormModel; for BaseFormModel it gets no LockType.
        assertEquals("lock", property(bill, "Visible").get("LockType"));
        for (JSONObject text : List.of(bill, base)) {
            // Width and DefValue are locked for both model types, so their rules match under the
            // looser keys that getCommonExtLockType tries when the exact one fails.
            assertEquals("lock", property(text, "Width").get("LockType"));
            assertEquals("lock", property(text, "DefValue").get("LockType"));
        }
        // no entry at any level for BaseFormModel
        assertNull(property(base, "MustInput").get("LockType"));
        assertNull(property(base, "Visible").get("LockType"));
        assertNull(property(base, "Visible").get("Action"));
    }

    @Test
    void existingActionKeepsItsItemsAndGetsTheHideItemAppended() throws IOException {
        JSONObject key = property(element(run(sample(), "BillFormModel"), "Fields", "TextField"), "Key");
        // Two items: the sample's own first item, with condition is('Inherit', false), stays in
        // front, and the hide item is added after it.
        assertEquals(2, key.getJSONObject("Action").getJSONArray("items").size());
        assertEquals("is('Inherit', false)", key.getJSONObject("Action").getJSONArray("items").getJSONObject(0).get("condition"));
        assertTrue(hiddenOnInherit(key));
    }

    @Test
    void modelWithoutHideElementsFails() throws IOException {
        for (String modelType : List.of("BillFormModel", "DynamicFormModel")) {
            JSONObject model = sample();
            // Removes the HideElements category, so the handler's lookup of that category finds
            // nothing.
            model.getJSONArray("Categories").removeIf(c -> "HideElements".equals(((JSONObject) c).get("Id")));
            // Both model types must fail with NoSuchElementException instead of returning a model.
            assertThrows(NoSuchElementException.class, () -> run(model, modelType), modelType);
        }
    }
}
