/*
 * Holds the outcome of one connector test run: the input used, expected counts paired with the
 * counts actually observed, timing, rendered HTML and, when the test failed, a typed error.
 * Lombok's @Data supplies the accessors, equals, hashCode and toString for the outer class.
 */
package com.syvifen.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import java.util.Date;
import java.util.Map;

@Data
public class ConnectorTestResult {
    private String name;
    private Map<String, Object> input;

    private Integer expectedResults;
    private Integer expectedFields;
    private Long expectedTotalResults;
    private Integer expectedPages;

    private Integer actualResults;
    private Integer actualFields;
    private Long actualTotalResults;
    private Integer actualPages;

    private Date runAt;
    private Status status;

    private Integer cpuMilliseconds;
    private Integer responseMilliseconds;
    private String renderedHTML;
    private ConnectorTestError testFailureException;

    /**
     * This type is set only through the all-arguments constructor; with no setters, the exception
     * type and message are fixed once built.
     */
    @AllArgsConstructor
    @Getter
    public static class ConnectorTestError {
        private ExceptionType exceptionType;
        private String message;

        public static enum ExceptionType {
            ExpectedResultsSchemaException, ExpectedResultsDifferentException, ResponseTimeoutException, ConnectorVersionNotEfficientException, PageError, Unexpected
        }
    }

    public static enum Status {
    }

    public static class ConnectorVersionNotEfficientException
            extends PublishResultException {

        public ConnectorVersionNotEfficientException(String message) {
            super(message);
        }
    }
}
