/*
 * Extends the uncompiled web query configuration with credentials; Lombok generates accessors, and
 * equals and hashCode also compare the inherited fields.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.publish.utils.data.Credentials;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AuthWebQueryUncompiledConfiguration extends WebQueryUncompiledConfiguration {
    private Credentials authCredentials;
}
