/*
 * Checks how PoolsManager stores pools: how ids are assigned, how an Antpool pool with name
 * mappings and hidden fields is read back, and how repeats are detected among pools of one kind.
 * Reads go through a new PoolsManager instance rather than the one that wrote the data.
 */
package com.fenrenia.android.poolwatch.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrenia.android.poolwatch.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * How pools are stored.
 */
public class StorageTest extends AppTest {

    /**
     * Builds an unsaved Antpool pool named "Ant"; the id passed is 0, and addUserPool returns the
     * id actually given.
     */
    private static PoolAnt antpool(String username, String key, String secret) {
        PoolAnt pool = new PoolAnt(0, username, key, secret);
        pool.setName("Ant");
        return pool;
    }

    /**
     * Builds an unnamed generic pool that holds only a URL, enough for the repeat checks.
     */
    private static PoolGeneric generic(String url) {
        PoolGeneric pool = new PoolGeneric(0);
        pool.setUrl(url);
        return pool;
    }

    @Test
    public void idsAreNeverReused() {
        // The first pool gets id 0 and the second gets 1, so removing id 1 and adding again gives
        // 2, not 1.
        assertEquals(0, addGenericPool("A", "http://a"));
        int b = addGenericPool("B", "http://b");
        PoolsManager upm = new PoolsManager(context);
        upm.removeUserPool(upm.getUserPoolById(b));
        assertEquals(2, addGenericPool("C", "http://c"));

        List<Integer> ids = new ArrayList<>();
        for (Pool pool : new PoolsManager(context).getListOfUserPools()) ids.add(pool.getId());
        // Only ids 0 and 2 remain, listed in ascending order.
        assertEquals(Arrays.asList(0, 2), ids);
    }

    @Test
    public void nameMappingsAndHiddenFieldsAreKeptThroughSaveAndLoad() {
        PoolAnt pool = antpool("miner", "KEY1", "SECRET1");
        pool.setKeyMapping(".a", "Speed");
        // An empty mapping falls back to the raw key, so getMappedKey(".b") returns ".b".
        pool.setKeyMapping(".b", "");
        pool.setHiddenField(".c", true);
        // Keys containing '|' and '.' are kept as hidden fields too.
        pool.setHiddenField(".w|0.speed", true);
        int id = new PoolsManager(context).addUserPool(pool);

        PoolAnt loaded = (PoolAnt) new PoolsManager(context).getUserPoolById(id);
        assertEquals("Ant", loaded.getName());
        assertEquals("miner", loaded.getUsername());
        assertEquals("Speed", loaded.getMappedKey(".a"));
        assertEquals(".b", loaded.getMappedKey(".b"));
        // A key with no mapping gets a built label, for example ".workers|0.name" becomes "Workers
        // #0: name".
        assertEquals("Workers #0: name", loaded.getMappedKey(".workers|0.name"));
        assertTrue(loaded.isHidden(".c"));
        assertTrue(loaded.isHidden(".w|0.speed"));
        assertFalse(loaded.isHidden(".a"));
    }

    @Test
    public void duplicatesAreFoundWithinEachKindOfPool() {
        PoolsManager upm = new PoolsManager(context);
        upm.addUserPool(generic("http://pool.example/a"));
        upm.addUserPool(antpool("miner", "KEY1", "SECRET1"));

        assertTrue(upm.containsDuplicatePool(generic(" HTTP://Pool.example/A ")));
        assertFalse(upm.containsDuplicatePool(generic("http://pool.example/b")));
        // Antpool pools match on key and secret; a different username is still a repeat, while
        // changing either the key or the secret is not.
        assertTrue(upm.containsDuplicatePool(antpool("other", "KEY1", "SECRET1")));
        assertFalse(upm.containsDuplicatePool(antpool("miner", "KEY1", "SECRET2")));
        assertFalse(upm.containsDuplicatePool(antpool("miner", "KEY2", "SECRET1")));
    }
}
