/*
 * Plain data holder for an event about a target within a bucket, with Lombok-generated accessors.
 */
package com.alnotix.glade.auth.data;

import lombok.Data;

import java.util.UUID;

@Data
public class UserEvent {
    private UUID bucketGuid;
    private UUID targetGuid;
    private UUID guid;
    private String event;
    private String description;
}
