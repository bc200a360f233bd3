/*
 * Holds a user's identity (guid, username, email, roles, owning organisation), with Lombok
 * generating the accessors, equals/hashCode and both constructors. It also defines validation
 * patterns, fixed well-known ids and users, and static role checks. The custom externalized form
 * carries only email, username and roles, so guid and orgGuid are not part of it. serialize() runs
 * writeExternal against a writer from the global codec and returns the bytes.
 */
package com.alnotix.glade.auth.data;

import java.io.Externalizable;

import java.io.ByteArrayOutputStream;

import app.serial.CodecProvider;
import app.serial.KsonReader;
import app.serial.KsonWriter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class User implements Externalizable {
    public static final String EMAIL_INDEX = "email_unique";
    public static final String ROLE_REGEXP = "^[A-Z0-9_]{3,30}$";
    public static final String EMAIL_REGEXP = "^(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
    public static final String USERNAME_REGEXP = "^[a-z0-9]{4,}$";
    public static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEXP);
    public static final Pattern USERNAME_PATTERN = Pattern.compile(USERNAME_REGEXP);
    public static final String CREATION_INDEX = "created";

    public static final UUID PUBLIC_ORG_GUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    public static final UUID SYSTEM_GUID = UUID.fromString("84920b9e-9578-3948-0174-5f15b344d094");
    public static final UUID STORE_GUID = UUID.fromString("573821b0-3020-11e3-aa6e-0800200c9a66");
    public static final UUID QC_GUID = UUID.fromString("a91164e0-303b-11e3-aa6e-0800200c9a66");

    /**
     * Constructor arguments follow field declaration order: guid, username, email, roles, orgGuid.
     * This user has no guid and belongs to the public organisation.
     */
    public static final User ANONYMOUS = new User(null, "ANONYMOUS", null, null, PUBLIC_ORG_GUID);
    public static final User STORE_USER = new User(STORE_GUID, "import.io store", null, null, PUBLIC_ORG_GUID);

    public static final String ROLE_ADMIN = "ADMIN";
    public static final String ROLE_SUPPORT = "SUPPORT";

    /**
     * The user must not be null. Null roles count as not admin, and the match is exact and
     * case-sensitive, so "admin" does not qualify.
     */
    public static boolean isOrgAdmin(final User user) {
        return (user.getRoles() != null) && user.getRoles().contains(ROLE_ADMIN);
    }

    /**
     * True when at least one role appears in both collections. For example, roles [SUPPORT]
     * checked against [ADMIN, SUPPORT] gives true; null user roles give false.
     */
    public static boolean userHasOneOfRoles(final User user, final Collection<String> roles) {
        return (user.getRoles() != null) && !Collections.disjoint(user.getRoles(), roles);
    }

    private UUID guid;
    private String username;
    private String email;
    private List<String> roles;
    private UUID orgGuid;

    @Override
    @SneakyThrows
    public void writeExternal(final ObjectOutput aOutput) {
        // The cast makes this work only with the codec's own writer. Any other ObjectOutput fails
        // with ClassCastException, which SneakyThrows rethrows unchecked.
        KsonWriter kson = (KsonWriter) aOutput;
        // The write order must match readExternal exactly: one leading byte, then email, username
        // and the encoded role list.
        kson.write(0);
        kson.writeUTF(email);
        kson.writeUTF(username);
        kson.writeKey(kson.getCodec().fromList(roles));
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void readExternal(final ObjectInput aInput) {
        KsonReader kson = (KsonReader) aInput;
        // Skips the leading byte written by writeExternal without checking its value.
        kson.read();
        email = kson.readUTF();
        username = kson.readUTF();
        // The unchecked cast trusts the decoded value to be a list of strings; a different element
        // type only fails later, when an element is used.
        roles = (List<String>) kson.getCodec().render(kson.readKey());
    }

    @SneakyThrows
    public byte[] serialize() {
        // 200 is just the starting capacity, and the buffer grows as needed.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(200)) {
            writeExternal(CodecProvider.getCodec().createWriter(output));
            return output.toByteArray();
        }
    }
}
