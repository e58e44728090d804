package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void introLeadsToTheMenuOnFive() throws Exception {
    Phone.start();
    assertEquals(1, ((Integer) Phone.startStates.firstElement()).intValue());
    assertEquals(2, ((Integer) Phone.startStates.lastElement()).intValue());
  }
}
