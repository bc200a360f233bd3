/*
 * Request bean holding a single uncompiled browser action.
 */
package com.syvifen.builder.data;

import lombok.Data;

@Data
public class WQRequest {
    private UncompiledWebQueryBrowserAction action;
}
