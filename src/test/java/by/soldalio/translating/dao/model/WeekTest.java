/*
 * Checks that Week.updTime keeps the later of the stored and the given time: 3000 leaves 5000 in
 * place, and 7000 replaces it.
 */
package by.soldalio.translating.dao.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeekTest {

    @Test
    public void updTimeOnlyMovesTheStudyTimeForward() {
        Week week = new Week();
        week.setTime(5000L);
        week.updTime(3000L);
        assertEquals(5000L, (long) week.getTime());
        week.updTime(7000L);
        assertEquals(7000L, (long) week.getTime());
    }
}
