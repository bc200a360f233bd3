/*
 * Bean for a username, password and domain, with empty and all-field constructors.
 */
package com.syvifen.publish.utils.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Credentials {
    private String username;
    private String password;
    private String domain;
}
