/*
 * Mutable holder pairing a type string with a list of example selections.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.Selection;

import java.util.List;

import lombok.Data;

@Data
public class GuessedData {
    private String type;
    private List<Selection> examples;
}
