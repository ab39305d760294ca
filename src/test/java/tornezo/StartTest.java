package tornezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest extends GameTest {
    @Test
    void ticks() {
        tick(40);
        assertEquals(40, server.getTickCount());
    }
}
