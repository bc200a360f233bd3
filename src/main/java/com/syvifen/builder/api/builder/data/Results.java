/*
 * Immutable Lombok value grouping a schema, a page, a table name and an uncompiled web query
 * configuration; @NonFinal keeps it subclassable.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class Results {
    ConnectorVersion.Schema schema;
    Page page;
    String table;
    WebQueryUncompiledConfiguration config;
}
