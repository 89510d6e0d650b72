/*
 * Round-trips an HttpServiceRequest through Java serialization and checks that the parameter
 * types, method name, session id, region, update time and arguments come back.
 */
package com.nortezo.remote.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class HttpServiceRequestTest {

    @Test
    public void carriesPrimitiveAndClassParameterTypes() throws Exception {
        // The types mix primitives, a class and an array type; Class objects for primitives
        // serialize like any other Class.
        Class[] types = {int.class, boolean.class, long.class, double.class, String.class, int[].class};
        HttpServiceRequest request = new HttpServiceRequest("queryService", "find", types,
            new Object[] {1, true, 2L, 3.0, "x", new int[] {4}}, "sid", "50");
        // Set after construction to check that this field also survives the round trip.
        request.setLastUpdateTime(42L);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        HttpServiceRequest read = (HttpServiceRequest) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertArrayEquals(types, read.getParamTypes());
        assertEquals("find", read.getMethodName());
        assertEquals("sid", read.getUsersid());
        assertEquals("50", read.getCurRegionBH());
        assertEquals(42L, read.getLastUpdateTime());
        // Index 4 is the String argument, matching String.class in the types.
        assertEquals("x", read.getArgs()[4]);
    }
}
