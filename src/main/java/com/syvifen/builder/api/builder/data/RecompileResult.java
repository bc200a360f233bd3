/*
 * Immutable result carrying an unsaved-changes flag, an auto data container configuration and a
 * string-keyed configuration map.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;

import java.util.Map;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class RecompileResult {
    boolean unsavedChanges;
    AutoDataContainerConfiguration autoDataContainerConfiguration;
    Map<String, Object> configuration;
}
