package io.serial;

import java.io.Externalizable;

public interface ExternalRecord
			extends Externalizable
{
}
