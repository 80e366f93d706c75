/*
 * Turns an annotated service description into a DOM document in the service management XML layout.
 * buildSchema wraps a Service and Schema element around one section per scope that the service, or
 * each of its sub services, declares: Global, Organization, User and Dynamic. buildIdRepoSchema
 * instead emits a single SubSchema root. createRootSchema fills every section: it writes the
 * attributes sorted by order, then one validator entry per distinct validator class, then a nested
 * SubSchema for each sub config, recursing with the same attribute filter. Type adapters extend
 * each attribute element through XmlAttributeSchemaBuilder before choice, default and example
 * values are added.
 */
package org.braledex.openam.sm.annotations;

import com.google.common.base.Strings;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.braledex.am.config.Dynamic;
import org.braledex.openam.sm.annotations.adapters.AttributeSchemaBuilder;
import org.braledex.openam.sm.annotations.adapters.EnumTypeAdapter;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;
import org.braledex.util.Objects;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * Builds a service management services XML schema based on the annotations on the supplied
 * {@link AnnotatedService}.
 */
@Singleton
public class SchemaBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaBuilder.class);
    /**
     * Resource name given to the inner instance SubSchema that createSubSchema builds for
     * collection containers.
     */
    private static final String USE_PARENT = "USE-PARENT";
    /**
     * Sorts attribute elements by the raw text of their order attribute as handed to
     * compareValues; elements built with order -1 carry no order attribute at all.
     */
    private static final Comparator<Element> ORDER_COMPARATOR = (e1, e2) -> {
        String attr = "order";
        return Objects.compareValues(e1.getAttribute(attr), e2.getAttribute(attr));
    };

    /**
     * Build a service management service schema for writing as an XML file.
     */
    public Document buildSchema(AnnotatedService<?> service) {
        // The document already holds its DOCTYPE from createDocument, so the root element is
        // appended after it.
        Document doc = createDocument();
        Element root = doc.createElement("ServicesConfiguration");
        doc.appendChild(root);
        Element serviceSchema = createService(service, doc);
        root.appendChild(serviceSchema);
        logGeneratedSchemaXml(service, doc);
        return doc;
    }

    /**
     * Build the id repo schema for writing as an XML file.
     */
    public Document buildIdRepoSchema(AnnotatedService<?> service) {
        Document doc = createDocument();
        // The id repo variant makes the config itself a SubSchema root with no Service wrapper,
        // and never asks for the validate marker at the top level.
        doc.appendChild(createRootSchema(service, doc, "SubSchema", false));
        logGeneratedSchemaXml(service, doc);
        return doc;
    }

    /**
     * Helper method to debug what has been built.
     */
    private void logGeneratedSchemaXml(AnnotatedService<?> service, Document doc) {
        // Serialising happens only when the system property parses as true; otherwise the method
        // returns without touching the document.
        if (Boolean.parseBoolean(System.getProperty("org.braledex.log.generated.schema", Boolean.FALSE.toString()))) {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            try {
                // A default Transformer performs an identity copy, so the logged text is the
                // document as built; a transform failure is only logged and never reaches the
                // caller.
                Transformer transformer = tf.newTransformer();
                transformer.transform(domSource, result);
                LOGGER.error("Schema XML for service {} : \n \n {} \n", service.getName(), writer.toString());
            } catch (TransformerException e) {
                LOGGER.warn("Failed to log the schema xml", e);
            }
        }
    }

    private Document createDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The doctype is named after ServicesConfiguration, the root element that buildSchema
            // appends.
            DocumentType doctype = doc.getImplementation().createDocumentType("ServicesConfiguration",
                    "=//braledex//Service Management Services (SMS) 1.0 DTD//EN",
                    "jar://com/sun/identity/sm/sms.dtd");
            doc.appendChild(doctype);
            return doc;
        } catch (ParserConfigurationException e) {
            // We've not configured DocumentBuilderFactory - we can't throw this exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Service element carries name and version and wraps exactly one Schema element.
     */
    private static Element createService(AnnotatedService<?> service, Document document) {
        Element serviceSchema = document.createElement("Service");
        serviceSchema.setAttribute("name", service.getName());
        serviceSchema.setAttribute("version", service.getVersion());
        serviceSchema.appendChild(createSchema(service, document));
        return serviceSchema;
    }

    private static Element createSchema(AnnotatedService<?> service, Document document) {
        Element schema = document.createElement("Schema");
        // The hierarchy path is built from the service name; for example, a service named foo
        // gives /DSAMEConfig/foo. The revisionNumber is fixed at 1.
        schema.setAttribute("serviceHierarchy", "/DSAMEConfig/" + service.getName());
        schema.setAttribute("i18nFileName", service.getI18nFileName());
        schema.setAttribute("revisionNumber", "1");
        schema.setAttribute("i18nKey", service.getDescriptionKey());
        // resourceName is written only when set, so services without one leave the attribute
        // absent.
        if (!Strings.isNullOrEmpty(service.getResourceName())) {
            schema.setAttribute("resourceName", service.getResourceName());
        }
        // A service that groups sub services writes the scope sections of every sub service into
        // this one Schema element; otherwise the service supplies its own sections.
        if (service.isService()) {
            service.getSubServices().forEach(subService ->
                    createSchemaType(subService, document, schema));
        } else {
            createSchemaType(service, document, schema);
        }
        return schema;
    }

    /**
     * One service can emit several sections, each built independently from the same attribute
     * list; Global is the only one that asks for the validate marker.
     */
    private static void createSchemaType(AnnotatedService<?> service, Document document, Element schema) {
        if (service.isGlobal()) {
            schema.appendChild(createRootSchema(service, document, "Global", true));
        }
        if (service.isRealm()) {
            schema.appendChild(createRootSchema(service, document, "Organization", false));
        }
        if (service.isIdentity()) {
            // User keeps attributes with no Dynamic annotation and those marked perIdentity, so an
            // attribute whose Dynamic annotation has perIdentity false appears only in the Dynamic
            // section.
            schema.appendChild(createRootSchema(service, document, "User",
                    attr -> attr.getDynamicAnnotation().map(Dynamic::perIdentity).orElse(true), false));
            Predicate<AnnotatedAttribute> dynamicAttributes = attr -> attr.getDynamicAnnotation().isPresent();
            // The Dynamic section is added only when at least one attribute carries the Dynamic
            // annotation, so no empty Dynamic element is written.
            if (filterAttributes(service.getAttributes(), dynamicAttributes).size() > 0) {
                schema.appendChild(createRootSchema(service, document, "Dynamic", dynamicAttributes, false));
            }
        }
    }

    /**
     * Convenience overload whose filter accepts every attribute.
     */
    private static Element createRootSchema(AnnotatedConfig service, Document document, String rootType,
            boolean validate) {
        return createRootSchema(service, document, rootType, attr -> true, validate);
    }

    private static Element createRootSchema(AnnotatedConfig service, Document document, String rootType,
            Predicate<AnnotatedAttribute> attributeFilter, boolean validate) {
        // attributeHolder starts as the root and is swapped for a nested element only in the
        // collection container case; all later flags, attributes and sub schemas go into whichever
        // element it ends on.
        Element rootElement = document.createElement(rootType);
        Element attributeHolder = rootElement;
        // Only SubSchema roots get name, resourceName and i18nKey; the scope sections are
        // identified by their element name alone.
        if (rootType.equals("SubSchema")) {
            rootElement.setAttribute("name", service.getName());
            rootElement.setAttribute("resourceName", service.getResourceName());
            rootElement.setAttribute("i18nKey", service.getDescriptionKey());
        }
        if (service.isCollection()) {
            // A container collection gets an inner instance SubSchema that holds the attributes,
            // so the outer element holds none of them directly.
            if (service.isContainer()) {
                attributeHolder = createSubSchema(document);
                attributeHolder.setAttribute("i18nKey", service.getDescriptionKey());
                rootElement.appendChild(attributeHolder);
            } else if (rootType.equals("SubSchema")) {
                rootElement.setAttribute("inheritance", "multiple");
                rootElement.removeAttribute("resourceName");
            }
        }
        // The check looks at all attributes of the config, not only those the filter keeps.
        if (validate && service.getAttributes().stream().anyMatch(a -> !a.validators.isEmpty())) {
            attributeHolder.setAttribute("validate", "yes");
        }

        if (service.isHiddenFromConfigUi()) {
            attributeHolder.setAttribute("hideConfigUI", "yes");
        }

        // The config validator is an XML attribute. Child elements are appended in this order:
        // attribute entries, then validator entries, then nested SubSchema elements.
        setServiceConfigValidator(service, attributeHolder);
        createAttributes(service.getAttributes(), attributeHolder, document, attributeFilter);
        for (AnnotatedSubConfig subConfig : service.getSubConfigs()) {
            // Sub configs are always built as SubSchema with validate on, and inherit this
            // section's filter; for example, the Dynamic filter also trims the attributes of
            // nested sub configs.
            attributeHolder.appendChild(createRootSchema(subConfig, document, "SubSchema", attributeFilter, true));
        }
        return rootElement;
    }

    /**
     * Returns a new list holding the attributes that pass the filter, in input order.
     */
    private static List<AnnotatedAttribute> filterAttributes(List<AnnotatedAttribute> attributes,
            Predicate<AnnotatedAttribute> filter) {
        return attributes.stream()
                .filter(filter)
                .collect(Collectors.toList());
    }

    private static void createAttributes(List<AnnotatedAttribute> attributes, Element container,
            Document document, Predicate<AnnotatedAttribute> attributeFilter) {
        // Keyed by validator class in first-seen order, so a class shared by several attributes
        // gets one entry and its simple name is computed once.
        Map<Class<?>, String> attributeValidators = new LinkedHashMap<>();
        List<Element> nodes = new ArrayList<>();
        for (AnnotatedAttribute annotatedAttribute : attributes) {
            if (attributeFilter.test(annotatedAttribute)) {
                // For example, attributes a and b that both use a class FooValidator each get
                // validator=FooValidator, and a single FooValidator entry is written below.
                List<String> validatorNames = annotatedAttribute.validators.stream()
                        .map(validator -> attributeValidators.computeIfAbsent(validator, Class::getSimpleName))
                        .collect(Collectors.toList());
                nodes.add(createAttributeSchema(annotatedAttribute, validatorNames, document));
            }
        }
        // List.sort is stable, so attributes with equal order text keep their declaration order.
        nodes.sort(ORDER_COMPARATOR);
        nodes.forEach(container::appendChild);

        // Once attributes have been added, create validators for all elements in attributeValidators
        attributeValidators.forEach((validatorClass, name) -> {
            // Each validator entry is an AttributeSchema of type validator named by the simple
            // class name, with the fully qualified class name as its default value.
            Element attributeSchema = document.createElement("AttributeSchema");
            container.appendChild(attributeSchema);
            attributeSchema.setAttribute("name", name);
            attributeSchema.setAttribute("type", "validator");
            attributeSchema.setAttribute("syntax", "string");
            createDefaultValue(Collections.singleton(validatorClass.getName()), attributeSchema, document);
        });
    }

    private static void setServiceConfigValidator(AnnotatedConfig service, Element attributeHolder) {
        // Nothing is written when the config declares no validator.
        service.getValidator().ifPresent(v -> attributeHolder.setAttribute("validator", v.getName()));
    }

    /**
     * The instance SubSchema permits multiple instances and defers its resource name to its parent
     * through USE-PARENT.
     */
    private static Element createSubSchema(Document document) {
        Element subSchema = document.createElement("SubSchema");
        subSchema.setAttribute("name", "instance");
        subSchema.setAttribute("inheritance", "multiple");
        subSchema.setAttribute("resourceName", USE_PARENT);
        return subSchema;
    }

    /**
     * Sets the XML attributes first, then appends children in this order: adapter additions,
     * ChoiceValues, DefaultValues, ExampleValue.
     */
    private static Element createAttributeSchema(AnnotatedAttribute attribute,
            List<String> validatorNames, Document document) {
        Element attributeSchema = document.createElement("AttributeSchema");
        attributeSchema.setAttribute("name", attribute.attributeName);
        attributeSchema.setAttribute("resourceName", attribute.resourceName);
        // The type set here may later be rewritten to a choice type by createChoiceValues.
        attributeSchema.setAttribute("type", attribute.getType().getSchemaValue());
        attribute.getUiType()
                .ifPresent(uiType -> attributeSchema.setAttribute("uitype", uiType.getSchemaValue()));
        attributeSchema.setAttribute("syntax", attribute.getSyntax().getSchemaValue());
        // An order of -1 marks an attribute without a display position; it gets neither order nor
        // i18nKey.
        if (attribute.order != -1) {
            attributeSchema.setAttribute("i18nKey", attribute.i18nKey);
            attributeSchema.setAttribute("order", String.valueOf(attribute.order));
        }
        if (attribute.minLength > 0) { // The default min length is 0 or rather not set
            attributeSchema.setAttribute("minLength", String.valueOf(attribute.minLength));
        }
        if (!validatorNames.isEmpty()) {
            // Several validators are joined by spaces, for example FooValidator BarValidator.
            attributeSchema.setAttribute("validator", String.join(" ", validatorNames));
        }
        if (attribute.hiddenFromConfigUi) {
            attributeSchema.setAttribute("hideConfigUI", "yes");
        }
        // rangeStart and rangeEnd come from the pair's first and second values; for example, a
        // range of 1 to 10 gives rangeStart 1 and rangeEnd 10.
        attribute.numberRange.ifPresent(n -> {
            attributeSchema.setAttribute("rangeStart", String.valueOf(attribute.numberRange.get().getFirst()));
            attributeSchema.setAttribute("rangeEnd", String.valueOf(attribute.numberRange.get().getSecond()));
        });
        // Adapters run before createChoiceValues so it can detect choice values an adapter already
        // added. setEmptyDefaultValues writes only when the attribute has no defaults, and
        // createDefaultValue writes only when it has some, so at most one of them writes a
        // DefaultValues element.
        attribute.augmentAttributeSchema(new XmlAttributeSchemaBuilder(document, attributeSchema, attribute));

        createChoiceValues(attribute, attributeSchema, document);
        createDefaultValue(attribute.defaultValues, attributeSchema, document);
        createExampleValue(attribute.exampleValue, attributeSchema, document);
        return attributeSchema;
    }

    private static void createChoiceValues(AnnotatedAttribute attribute, Element attributeSchema, Document document) {
        // Without a choice values class on the attribute, only an adapter can supply choices.
        if (attribute.choiceValues == null) {
            return;
        }
        // getElementsByTagName searches all descendants, so static or dynamic choices added by an
        // adapter conflict with an explicit class and fail the build.
        if (attributeSchema.getElementsByTagName("ChoiceValues").getLength() != 0) {
            throw new IllegalStateException("@Attribute has choice values set, "
                    + "but has a type that has resulted in choice values being created: "
                    + attributeSchema.getAttribute("name"));
        }
        Element choiceValues = document.createElement("ChoiceValues");
        attributeSchema.appendChild(choiceValues);
        Element choiceValuesClassName = document.createElement("ChoiceValuesClassName");
        choiceValues.appendChild(choiceValuesClassName);
        choiceValuesClassName.setAttribute("className", attribute.choiceValues.getName());
        // Map-list UI attributes keep their declared type; otherwise single becomes single choice
        // and list becomes multiple choice, and any other type is left as it is.
        if (!attribute.getUiType().filter(uiType -> uiType.equals(UiType.MAP_LIST)).isPresent()) {
            if (attribute.getType() == AttributeType.SINGLE) {
                attributeSchema.setAttribute("type", AttributeType.SINGLE_CHOICE.getSchemaValue());
            } else if (attribute.getType() == AttributeType.LIST) {
                attributeSchema.setAttribute("type", AttributeType.MULTIPLE_CHOICE.getSchemaValue());
            }
        }
    }

    /**
     * An empty set writes nothing, so no empty DefaultValues element appears.
     */
    private static void createDefaultValue(Set<String> defaultValues, Element container, Document document) {
        if (!defaultValues.isEmpty()) {
            setDefaults(document, container, defaultValues);
        }
    }

    /**
     * Values are written in the set's iteration order, one Value child each.
     */
    private static void setDefaults(Document document, Element attributeElement, Set<String> defaultValues) {
        Element defaultValuesElement = document.createElement("DefaultValues");
        for (String defaultValue : defaultValues) {
            Element defaultValueElement = document.createElement("Value");
            defaultValueElement.setTextContent(defaultValue);
            defaultValuesElement.appendChild(defaultValueElement);
        }
        attributeElement.appendChild(defaultValuesElement);
    }

    private static void createExampleValue(String exampleValue, Element attributeElement, Document document) {
        // An empty example writes no element.
        if (!exampleValue.isEmpty()) {
            Element exampleValueElement = document.createElement("ExampleValue");
            Element valueElement = document.createElement("Value");
            valueElement.setTextContent(exampleValue);
            exampleValueElement.appendChild(valueElement);
            attributeElement.appendChild(exampleValueElement);
        }
    }

    /**
     * Handed to each attribute's type adapter so it can add optional markers, defaults and choices
     * to that attribute's element. The two flags limit each element to one IsOptional and one
     * choice definition.
     */
    private static final class XmlAttributeSchemaBuilder implements AttributeSchemaBuilder {
        private final Document document;
        private final Element attributeElement;
        private final AnnotatedAttribute attribute;
        private boolean isOptional = false;
        private boolean hasChoiceValues = false;

        XmlAttributeSchemaBuilder(Document document, Element attributeElement,
                AnnotatedAttribute attribute) {
            this.document = document;
            this.attributeElement = attributeElement;
            this.attribute = attribute;
        }

        @Override
        public AttributeSchemaBuilder setEmptyDefaultValues(Set<String> defaultValues) {
            // Adapter defaults apply only when the attribute declares none, so declared defaults
            // take precedence.
            if (attribute.defaultValues.isEmpty()) {
                setDefaults(document, attributeElement, defaultValues);
            }
            return this;
        }

        @Override
        public AttributeSchemaBuilder setOptional() {
            // The guard runs before the flag is set and before the element is added.
            Reject.ifTrue(isOptional, "Can only make optional once");
            isOptional = true;
            Element optional = document.createElement("IsOptional");
            attributeElement.appendChild(optional);
            return this;
        }

        @Override
        public AttributeSchemaBuilder.DynamicChoiceValueBuilder addDynamicChoiceValues(Class<?> choiceValuesClass) {
            // One flag covers both dynamic and static choices, so an adapter can add only one
            // ChoiceValues element per attribute.
            Reject.ifTrue(hasChoiceValues, "Can only define dynamic or static choice values once");
            hasChoiceValues = true;
            Element choiceValues = document.createElement("ChoiceValues");
            attributeElement.appendChild(choiceValues);
            Element dynamicChoiceValues = document.createElement("ChoiceValuesClassName");
            choiceValues.appendChild(dynamicChoiceValues);
            dynamicChoiceValues.setAttribute("className", choiceValuesClass.getName());
            // Parameters added through the returned builder become children of the
            // ChoiceValuesClassName element.
            return new XmlDynamicChoiceValueBuilder(document, dynamicChoiceValues);
        }

        @Override
        public AttributeSchemaBuilder addStaticChoiceValues(Iterable<EnumTypeAdapter.Choice> choices) {
            Reject.ifTrue(hasChoiceValues, "Can only define dynamic or static choice values once");
            hasChoiceValues = true;
            Element choiceValues = document.createElement("ChoiceValues");
            attributeElement.appendChild(choiceValues);
            for (EnumTypeAdapter.Choice choice : choices) {
                Element choiceValue = document.createElement("ChoiceValue");
                choiceValues.appendChild(choiceValue);
                choiceValue.setTextContent(choice.getName());
                // A choice without its own key falls back to the attribute name, a dot and the
                // choice name; for example, attribute mode with choice ON gives mode.ON.
                choiceValue.setAttribute("i18nKey", choice.getI18nKey()
                        .orElse(attribute.attributeName + "." + choice.getName()));
            }
            return this;
        }
    }

    /**
     * Adds constructor parameters under a ChoiceValuesClassName element, one call at a time.
     */
    private static final class XmlDynamicChoiceValueBuilder
            implements AttributeSchemaBuilder.DynamicChoiceValueBuilder {
        private final Document document;
        private final Element choicesElement;

        XmlDynamicChoiceValueBuilder(Document document, Element choicesElement) {
            this.document = document;
            this.choicesElement = choicesElement;
        }

        @Override
        public AttributeSchemaBuilder.DynamicChoiceValueBuilder addParameter(String name, String value) {
            // Each call appends one AttributeValuePair, with an Attribute naming the parameter and
            // a Value holding its text; a repeated name makes a repeated pair.
            Element attributeValuePair = document.createElement("AttributeValuePair");
            choicesElement.appendChild(attributeValuePair);
            Element attributeName = document.createElement("Attribute");
            attributeValuePair.appendChild(attributeName);
            attributeName.setAttribute("name", name);
            Element valueElement = document.createElement("Value");
            attributeValuePair.appendChild(valueElement);
            valueElement.setTextContent(value);
            return this;
        }
    }
}
