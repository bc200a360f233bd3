package com.syvifen.builder.autoextract.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import lombok.Value;

public interface AutoExtractor {
    /**
     * Extracts the configuration describing the given table
     *
     * @param parameter {@link ExtractTableParameter}
     * @return Configuration that describes the table structure
     */
    AutoDataContainerConfiguration extractTable(ExtractTableParameter parameter) ;

    /**
     * Wrapper of extractTable() parameters
     *
     */
    @Value
    class ExtractTableParameter {
        private final TableDOM tableToExtract;
        private final WebQueryUncompiledConfiguration.DateLocaleFormat dateLocaleFormat;
        private final int skippedDataRows;
    }



}
