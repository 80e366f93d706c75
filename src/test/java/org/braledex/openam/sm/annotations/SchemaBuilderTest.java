/*
 * Checks that SchemaBuilder turns @Config-annotated interfaces into a service schema document.
 * Each nested interface describes one kind of service. schema() builds the document through
 * AnnotatedService, and xpath() flattens the selected nodes into one comma-joined string that each
 * test compares with a single expected value. The tests cover attribute order, validators,
 * choices, sub-configs, global containers, a service split into global and realm parts, dynamic
 * identity attributes, and a refused pair of choice sources.
 */
package org.braledex.openam.sm.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.StringJoiner;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.braledex.am.config.Dynamic;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SchemaBuilderTest {

    enum Mode { FAST, SAFE }

    /**
     * These empty classes only name validators and choice sources; the tests expect their simple
     * names as validator attribute names and their full names as class values.
     */
    static class NotEmpty { }

    static class Url { }

    @Config(name = "demo", version = "2.0", i18nFile = "demo", scope = Scope.REALM)
    interface Realm {
        /**
         * Order 200 puts url after mode (order 100) even though url is declared first, so the
         * expected order is mode,url,names.
         */
        @Attribute(order = 200, validators = {NotEmpty.class, Url.class})
        default String url() {
            return "http://localhost";
        }

        @Attribute(order = 100)
        Mode mode();

        @Attribute(order = 300, validators = NotEmpty.class, choiceValues = Url.class)
        Set<String> names();

        Singleton<Item> item();
    }

    @Config(name = "item", resourceName = "items", collection = true, scope = Scope.REALM)
    interface Item {
        @Attribute(order = 100)
        int size();
    }

    /**
     * container = true is expected to move the attributes into a Global SubSchema named instance
     * instead of writing them at the top level.
     */
    @Config(name = "box", scope = Scope.GLOBAL, collection = true, container = true)
    interface Box {
        @Attribute(order = 100, validators = NotEmpty.class)
        default boolean on() {
            return true;
        }
    }

    @Config(name = "both", version = "1.5", i18nFile = "bothFile", scope = Scope.SERVICE)
    interface Both {
        /**
         * Only this part overrides i18nFile; every part is expected to keep the outer name and
         * version.
         */
        @Config(scope = Scope.GLOBAL, i18nFile = "globalFile")
        interface Global { }

        @Config(scope = Scope.REALM)
        interface Realm { }
    }

    @Config(name = "user", scope = Scope.IDENTITY)
    interface User {
        @Attribute(order = 100)
        String plain();

        @Attribute(order = 200)
        @Dynamic
        String dynamic();

        @Attribute(order = 300)
        @Dynamic(perIdentity = true)
        String both();
    }

    /**
     * Takes choices from its enum type and from a class at once, which schema building is expected
     * to reject.
     */
    @Config(name = "bad", scope = Scope.REALM)
    interface Bad {
        @Attribute(order = 100, choiceValues = Url.class)
        Mode mode();
    }

    private static Document schema(Class<?> type) {
        return new SchemaBuilder().buildSchema(new AnnotatedService<>(type));
    }

    /** The names of the elements, and the values of the other nodes, that the expressions select, in turn. */
    private static String xpath(Document document, String... expressions) throws Exception {
        // Element nodes add their name and other nodes add their value, so "//Schema/Global" gives
        // "Global". An expression that selects nothing adds nothing.
        StringJoiner text = new StringJoiner(",");
        for (String expression : expressions) {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(expression, document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                text.add(node.getNodeType() == Node.ELEMENT_NODE ? node.getNodeName() : node.getNodeValue());
            }
        }
        return text.toString();
    }

    @Test
    void realmServiceWritesAttributesInOrderWithValidatorsChoicesAndSubConfig() throws Exception {
        Document doc = schema(Realm.class);
        assertEquals("demo,2.0,demo", xpath(doc, "//Service/@name", "//Service/@version", "//Schema/@i18nFileName"));
        String org = "/ServicesConfiguration/Service/Schema/Organization/";
        // Validators follow the ordered attributes as extra entries, one per class, so NotEmpty
        // appears once although url and names both use it.
        assertEquals("mode,url,names,NotEmpty,Url", xpath(doc, org + "AttributeSchema/@name"));
        assertEquals("single_choice,single,multiple_choice,validator,validator",
                xpath(doc, org + "AttributeSchema/@type"));
        // Only url and names declare validators, so mode adds no value here; url's two names are
        // joined with a space.
        assertEquals("NotEmpty Url,NotEmpty", xpath(doc, org + "AttributeSchema/@validator"));
        assertEquals(NotEmpty.class.getName(), xpath(doc, org + "AttributeSchema[@name='NotEmpty']//Value/text()"));
        assertEquals("http://localhost", xpath(doc, org + "AttributeSchema[@name='url']/DefaultValues/Value/text()"));
        String choices = org + "AttributeSchema[@name='mode']/ChoiceValues/ChoiceValue";
        // Each enum constant gives a choice value and an i18n key prefixed with the attribute
        // name, for example FAST gives mode.FAST.
        assertEquals("FAST,SAFE,mode.FAST,mode.SAFE", xpath(doc, choices + "/text()", choices + "/@i18nKey"));
        assertEquals(Url.class.getName(), xpath(doc, org + "AttributeSchema[@name='names']//@className"));
        String item = org + "SubSchema/";
        // inheritance is multiple because Item has collection = true.
        assertEquals("item,multiple,size", xpath(doc, item + "@name", item + "@inheritance", item + "@resourceName",
                item + "AttributeSchema/@name"));
    }

    @Test
    void globalContainerKeepsAttributesInInstanceSubSchema() throws Exception {
        Document doc = schema(Box.class);
        String instance = "/ServicesConfiguration/Service/Schema/Global/SubSchema/";
        // The instance sub-schema is expected to use USE-PARENT as its resource name and to be
        // validated.
        assertEquals("instance,multiple,USE-PARENT,yes", xpath(doc, instance + "@name", instance + "@inheritance",
                instance + "@resourceName", instance + "@validate"));
        assertEquals("on,NotEmpty,true", xpath(doc, instance + "AttributeSchema/@name",
                instance + "AttributeSchema[@name='on']/DefaultValues/Value/text()"));
    }

    @Test
    void serviceIsMadeOfItsRealmAndGlobalParts() throws Exception {
        // Both declares no attributes, yet the schema is expected to hold both a Global and an
        // Organization element.
        assertEquals("Global,Organization", xpath(schema(Both.class), "//Schema/Global", "//Schema/Organization"));
        for (AnnotatedService<?> part : new AnnotatedService<>(Both.class).getSubServices()) {
            assertEquals("both", part.getName());
            assertEquals("1.5", part.getVersion());
            assertEquals(part.isGlobal() ? "globalFile" : "bothFile", part.getI18nFileName());
        }
    }

    @Test
    void identityServiceSplitsDynamicAttributes() throws Exception {
        Document doc = schema(User.class);
        // plain and the perIdentity attribute go under User, and any @Dynamic attribute goes under
        // Dynamic, so "both" appears in each list.
        assertEquals("plain,both", xpath(doc, "//User/AttributeSchema/@name"));
        assertEquals("dynamic,both", xpath(doc, "//Dynamic/AttributeSchema/@name"));
    }

    @Test
    void choiceValuesFromBothTypeAndClassAreRefused() {
        assertThrows(IllegalStateException.class, () -> schema(Bad.class));
    }
}
