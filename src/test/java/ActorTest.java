/*
 * Loads stages 0, 1, 2, 4 and 6 through GameState's private loadStage, then walks each stage's
 * actor list from the private actorHead along next links. For every actor it checks that prev
 * points back to the one before, that priorities never fall along the list, and that the walk
 * reaches actorCount actors, running each actor's update and draw. Across the stages all six actor
 * kinds must turn up.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActorTest {

    @BeforeClass
    public static void host() {
        UtilTest.host();
    }

    /**
     * Reflection reaches private static GameState methods; types picks the overload, so
     * loadStage(int) and loadStage(int, boolean) are both callable.
     */
    private static Object gameState(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Index of the first actor in the list; -1 means the list is empty.
     */
    private static int actorHead() throws Exception {
        Field f = GameState.class.getDeclaredField("actorHead");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Each stage's actors, built from the game's "/7" records by the stage loader, update and draw. */
    @Test
    public void actorsOfEveryKindBuiltFromStageDataUpdateAndDrawInListOrder() throws Exception {
        GloftOTGR.game = new GameState(null, null);
        GloftOTGR.game.initialize();
        gameState("loadStage", new Class<?>[] {int.class}, 0);
        // the tile game's sheets, as its loader requests them before its stage
        GameState.setResourceState(80, 1, 0, 1);
        GameState.setResourceState(81, 1, 0, 1);
        GameState.syncResources();
        boolean[] kinds = new boolean[6];
        for (int stage : new int[] {0, 1, 2, 4, 6}) {
            gameState("loadStage", new Class<?>[] {int.class, boolean.class}, stage, false);
            GameState.syncResources();
            int seen = 0;
            int prev = -1;
            for (int i = actorHead(); i != -1; i = GameState.actors[i].next) {
                Actor actor = GameState.actors[i];
                assertEquals(prev, actor.prev);
                if (prev != -1) {
                    assertTrue(GameState.actors[prev].priority <= actor.priority);
                }
                kinds[actor.kind] = true;
                actor.update();
                actor.draw();
                prev = i;
                seen++;
            }
            // A count that differs means actors are unlinked or linked twice.
            assertEquals(GameState.actorCount, seen);
        }
        // every kind: scenery rows, walkers, movers, still figures, town slots, the tile maps' actors
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, kinds);
    }
}
