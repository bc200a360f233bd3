/*
 * Bean for a bar item with a link and a title.
 */
package com.syvifen.builder.swt.data;

import lombok.Data;

@Data
public class BarItem {
    private String href;
    private String title;
}
