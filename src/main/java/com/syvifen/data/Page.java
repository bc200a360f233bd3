/*
 * Carries one page of connector results plus paging data, error state, cookies and timing, and
 * writes it as XML through JAXB. Lombok's @Data generates the accessors, equals and hashCode,
 * while the explicit getters below carry the XML annotations. Map-valued properties pass through
 * MapAdapter, which turns each entry into a named list of strings and formats dates with one
 * shared formatter. PageError pairs an ErrorType with a message and can copy both onto a Page, so
 * a failed run still yields a Page.
 */
package com.syvifen.data;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlType
@Data
public class Page {
    private static final Logger log = LoggerFactory.getLogger(Page.class);

    public final static String CURRENCY_PROPERTY_EXTENSION = "currency";
    public final static String UTC_PROPERTY_EXTENSION = "utc";
    public final static String TEXT_PROPERTY_EXTENSION = "text";
    public final static String ALT_PROPERTY_EXTENSION = "alt";
    public final static String TITLE_PROPERTY_EXTENSION = "title";
    public final static String SOURCE_PROPERTY_EXTENSION = "source";
    public final static String SRCSET_PROPERTY_EXTENSION = "srcset";

    @Getter
    @Setter
    private UUID guid;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private UUID queryGuid;

    @Getter
    @Setter
    private Integer offset;

    @Getter
    @Setter
    private Integer page;

    @Getter
    @Setter
    private Integer resultsReturned;

    @Getter
    @Setter
    private Integer fieldsReturned;


    /**
     * Each map is one result row; JAXB applies the adapter on the list getter to each element, so
     * every row is written as a property list.
     */
    private List<Map<String, Object>> results;

    private Map<String, Object> pagination;

    @SuppressWarnings("FieldCanBeLocal")
    private Map<String, Object> data;

    @Getter
    @Setter
    private Long totalResults;

    @Getter
    @Setter
    private ErrorType errorType;

    @Getter
    @Setter
    private String error;

    @Getter
    @Setter
    private List<String> cookies;

    @Getter
    @Setter
    private UUID connectorVersionGuid;

    @Getter
    @Setter
    private UUID connectorGuid;

    @Getter
    @Setter
    private String pageUrl;

    @Getter
    @Setter
    private String pageUrlPostData;

    @Getter
    @Setter
    private Long cpuTime;

    @Getter
    @Setter
    private String source;

    @Getter
    @Setter
    private List<ConnectorVersion.IO> outputProperties;

    /**
     * A null map here is written as no element at all, because the adapter returns null for it.
     */
    @XmlJavaTypeAdapter(value = MapAdapter.class)
    public Map<String, Object> getPagination() {
        return pagination;
    }

    @XmlJavaTypeAdapter(value = MapAdapter.class)
    public Map<String, Object> getData() {
        return data;
    }

    @XmlElementWrapper(name = "outputProperties")
    @XmlElement(name = "property")
    public List<ConnectorVersion.IO> getOutputProperties() {
        return outputProperties;
    }

    @XmlJavaTypeAdapter(value = MapAdapter.class)
    @XmlElementWrapper(name = "results")
    @XmlElement(name = "result")
    public List<Map<String, Object>> getResults() {
        return results;
    }

    @XmlElementWrapper(name = "cookies")
    @XmlElement(name = "cookie")
    public List<String> getCookies() {
        return cookies;
    }

    /**
     * Lombok's equals calls the other object's canEqual, so two pages compare equal only when each
     * accepts the other as a Page.
     */
    public boolean canEqual(Object other) {
        return other instanceof Page;
    }

    /**
     * One map entry in XML form: the key becomes the name attribute and the values become strings.
     * The private constructor can still be called from MapAdapter, since both are nested in Page.
     */
    @XmlType
    @XmlRootElement
    static final class PropertyValues {
        @XmlAttribute
        String name;

        @XmlElement
        List<String> values;

        private PropertyValues() {
        }
    }

    @XmlType
    static final class PropertyList {
        @XmlElement(name = "property")
        List<PropertyValues> properties = new ArrayList<>();

        private PropertyList() {
        }
    }

    /**
     * Works in one direction only, from Map to PropertyList; unmarshalling XML back into these
     * maps throws UnsupportedOperationException.
     */
    static final class MapAdapter extends XmlAdapter {
        @SuppressWarnings("unchecked")
        @Override
        public final Object unmarshal(Object adapted) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Object marshal(Object bound) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) bound;

            if (map == null) {
                return null;
            }
            PropertyList props = new PropertyList();

            for (Entry<String, Object> e : map.entrySet()) {
                // Entries with null values are dropped. For example, {price=[1,2], name=x,
                // gone=null} gives price with values 1 and 2, and name with value x, and gone is
                // not written.
                if (e.getValue() != null) {
                    PropertyValues value = new PropertyValues();
                    value.name = e.getKey();
                    // A value that is not a Collection is wrapped in a one-item list, so every
                    // entry takes the same loop below.
                    Collection vals = e.getValue() instanceof Collection ? (Collection) e.getValue() : Collections.singletonList(e.getValue());
                    List<String> newValues = Lists.newArrayListWithCapacity(vals.size());
                    value.values = newValues;
                    for (Object val : vals) {
                        // Null items inside a collection stay null. Date items go through the
                        // shared pattern, and all other items use toString.
                        newValues.add(val == null ? null : val instanceof Date ? dateTimeFormatter.print(((Date) val).getTime()) : val.toString());
                    }
                    props.properties.add(value);
                }
            }
            return props;
        }
    }

    public enum ErrorType {
        TimeoutException,
        UnauthorizedException,
        NotFoundException,
        ServerErrorException,
        UnexpectedErrorException,
        SearchException,
        TooMuchCpuRequiredException,
        TooMuchMemoryRequiredException,
        DefinitionError, InputException, ConnectorNotFoundException, NoDataFoundException
    }


    /**
     * Checked exception tied to an ErrorType. Its message always starts with the type name,
     * because getMessage adds that prefix.
     */
    public static class PageError extends Exception {
        public PageError(ErrorType errorType) {
            super(messageFor(errorType));
            this.errorType = errorType;
        }

        public PageError(ErrorType errorType, Throwable cause) {
            super(messageFor(errorType), cause);
            this.errorType = errorType;
        }

        /**
         * Only three types get a specific text, and every other type gets Error. For example,
         * NotFoundException yields the message NotFoundException: Error.
         */
        private static String messageFor(ErrorType errorType) {
            if (errorType == ErrorType.TooMuchCpuRequiredException) {
                return "Too much CPU is required to process this page.";
            } else if (errorType == ErrorType.TooMuchMemoryRequiredException) {
                return "Too much memory is required to process this page.";
            } else if (errorType == ErrorType.TimeoutException) {
                return "Timeout.";
            }
            return "Error";
        }

        /**
         * Uses the caller's text instead of messageFor, but getMessage still adds the type prefix.
         */
        public PageError(ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }

        public Page toPage() {
            Page p = new Page();
            updatePage(p);
            return p;
        }

        /**
         * Copies the prefixed message, not the raw text, into the page's error field, and also
         * copies the type.
         */
        public void updatePage(Page p) {
            p.setError(this.getMessage());
            p.setErrorType(this.getErrorType());
        }

        /**
         * The cause goes only to the warn log. The returned error has no cause attached, and its
         * message is UnexpectedErrorException: Unexpected error.
         */
        public static PageError unexpectedError(Throwable cause) {
            log.warn("There was an unexcepted exception", cause);
            return new PageError(ErrorType.UnexpectedErrorException, "Unexpected error.");
        }

        private final ErrorType errorType;

        @Override
        public String toString() {
            return getMessage();
        }

        @Override
        public String getMessage() {
            // Builds the prefix. For example, TimeoutException passed to the one-argument
            // constructor gives TimeoutException: Timeout. toString returns this same string.
            return errorType + ": " + super.getMessage();
        }

        public ErrorType getErrorType() {
            return this.errorType;
        }
    }

    /**
     * Uses millisecond precision and has no offset in the pattern. No zone is set, so Joda prints
     * in the JVM default zone. Joda formatters are immutable, so this one is shared across all
     * marshal calls.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
}
