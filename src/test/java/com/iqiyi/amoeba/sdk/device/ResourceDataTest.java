package com.iqiyi.amoeba.sdk.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folder offered by a peer: its "dirJson" tree gives each file the path it takes under the
 * received folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceDataTest {
    @Test
    public void aSubfolderOfTheRootKeepsItsOwnPath() throws Exception {
        ResourceData photos = new ResourceData();
        photos.type = "folder";
        photos.displayName = "Photos";
        photos.parseDirectory("{\"count\":2,\"list\":{\"name\":\"Photos\",\"files\":["
                + "{\"name\":\"a.jpg\",\"length\":1},"
                + "{\"name\":\"trip\",\"files\":[{\"name\":\"a.jpg\",\"length\":2}]}]}}");

        assertEquals("/a.jpg", photos.rootNode.children.get(0).path);
        assertEquals("/trip", photos.rootNode.children.get(1).path);
        assertEquals("/trip/a.jpg", photos.rootNode.children.get(1).children.get(0).path);
    }
}
