/**
 * Runs a background thread that plans moves for side 2 units and computes grid paths for units
 * waiting on one, all through the unit and base tables of the game canvas. Every 30 ms the run
 * loop walks the unit slots. On each step it relays pending sound and vibration cues, calls tick
 * when no request is pending, and calls findPath for a live unit whose state is below -9. tick is
 * a 21-step phase cycle. Step 0 recounts bases and free units, and later steps hand out targets,
 * each order lowering the free side 2 unit and strength totals. Unit row 17 marks a unit as
 * already given a job this cycle, and base row 7 marks a base as already targeted.
 */
public class PlannerThread implements Runnable {

  static volatile boolean active = false;
  /**
   * Index of a unit whose path should be handled next, with -1 meaning none; while it is zero or
   * more, run jumps to that unit and enemy searches in findPath stop early.
   */
  static volatile int requestIndex = -1;
  /**
   * Loop condition for run; it is set before the worker starts so the loop is entered, and
   * clearing it ends the loop at the next check.
   */
  static volatile boolean running = false;
  private GameCanvas game;


  /**
   * The canvas is stored before the worker starts because run reads its tables immediately.
   */
  public PlannerThread(GameCanvas canvas) {
    game = canvas;
    worker = new Thread(this);
    running = true;
    worker.start();
  }

  /**
   * Leaves the canvas and worker unset, so no planning thread runs for this instance.
   */
  public PlannerThread() {
  }

  Thread worker;

  /**
   * Sends free side 2 units after side 1 units, weakest first, stopping when free side 2 units or
   * strength run out, when no candidate is left, or after unitCap rounds.
   */
  private final void greedyAssign() {
    for (int assigned = 0; (freeEnemyUnits > 0)&(freeEnemyStrength > 0)&(assigned < game.unitCap); assigned++) {
      int bestUnit = -1;
      int bestScore = 1000000;
      for (int mi = 0; mi < game.unitCap; mi++) {
        if ((game.units[0][mi] > 0)&(game.units[8][mi] == 1)&(game.units[17][mi] <= 0)) {
          int[] nb = countNearby(game.units[1][mi], game.units[2][mi]);
          // For example, 6 side 1 strength and 4 side 2 strength nearby give 2, while 0 and 5 give
          // -5 and win.
          int threat = nb[1] - nb[3];
          if (threat < bestScore) {
            bestScore = threat;
            bestUnit = mi;
          }
        }
      }
      if (bestUnit < 0) {
        break;
      }
      assignToUnit(bestUnit);
      // Marked even when assignToUnit sent nobody, so the same target is not picked again in this
      // loop.
      game.units[17][bestUnit] = 1;
    }
  }

  /**
   * Flags a neutral base with no side 1 unit nearby once some side 2 unit is already heading to
   * within one cell of it, so assignAll skips that base.
   */
  private final void markCovered() {

    for (int ei = 0; ei < game.baseCap; ei++) {
      int coverCount = 0;
      if ((game.bases[0][ei] > 0)&(game.bases[5][ei] == 0)&(game.bases[7][ei] <= 0)) {
        int ex = game.bases[1][ei];
        int ey = game.bases[2][ei];
        int[] nearby = countNearby(ex, ey);

        if ((nearby[0] <= 0)&(nearby[1] <= 0)) {
          for (int mi = 0; mi < game.unitCap; mi++) {
            // States -9 to -1 are excluded, so only units following a path (0 or more) or waiting
            // for or computing one (-10 or lower) are counted by their destination.
            if ((game.units[0][mi] > 0)&(game.units[8][mi] == 2)&!((game.units[12][mi] < 0)&(game.units[12][mi] > -10))) {
              int mx = game.units[13][mi];
              int my = game.units[14][mi];
              if ((Math.abs(ex-mx) < 2)&(Math.abs(ey-my) < 2)) {
                coverCount++;
              }
            }
          }
          if (coverCount > 0) {
            game.bases[7][ei] = 1;
          }
        }
      }
    }
  }

  /**
   * Returns side 1 count, side 1 strength, side 2 count and side 2 strength of live units within
   * distance 5 of (x, y). A moving unit also counts if its destination is near, but it is counted
   * only once. A unit standing at (x, y) is included.
   */
  private final int[] countNearby(int x, int y) {
    int nearRange = 5;
    int[] counts = new int[4]; // [side 1 count, side 1 strength, side 2 count, side 2 strength]
    for (int i = 0; i < game.unitCap; i++) {
      if ((game.units[0][i] > 0)&(game.units[8][i] > 0)&(game.units[8][i] < 3)) {
        int dxo = Math.abs(game.units[1][i] - x);
        int dyo = Math.abs(game.units[2][i] - y);
        boolean moving = game.units[12][i] >= 0;
        int distOrigin = game.approxDistance(dxo, dyo);
        int dxd = Math.abs(game.units[13][i] - x);
        int dyd = Math.abs(game.units[14][i] - y);
        int distDest = game.approxDistance(dxd, dyd);
        if ((distOrigin <= nearRange)|(moving&(distDest <= nearRange))) {
          int type = game.units[8][i] - 1;
          counts[type*2]++;
          counts[type*2+1] += game.units[10][i];
        }
      }
    }
    return counts;
  }

  /**
   * A unit is free only if it is alive, has no path, has no unit target in row 7, and is not
   * waiting on or computing a path. It must also not face a live enemy as the first occupant
   * within attackRange - 1 cells.
   */
  private final boolean isMovable(int unit) {
    int lim = game.attackRange - 1;
    boolean movable = (game.units[0][unit] > 0)&(game.units[12][unit] < 0)&(game.units[7][unit] <= 0);
    if (game.units[12][unit] < -9) {
      movable = false;
    }
    if (movable) {
      int curX = game.units[1][unit];
      int curY = game.units[2][unit];
      int dir = game.units[9][unit];
      // Facing values 8 and up fold back onto 0 to 7; only 0 to 3 move the probe.
      if (dir > 7) {
        dir = dir - 8;
      }
      int step = 0;
      for (step = 0; step < lim; step++) {
        switch (dir) {
          case 0:
            curX--;
            break;
          case 1:
            curX++;
            break;
          case 2:
            curY--;
            break;
          case 3:
            curY++;
            break;
        }
        int occ = game.occupantAt(curX, curY);
        if (occ > 0) {
          // Codes 1 to unitCap are unit slots shifted by one; any occupant still ends the scan.
          if (occ <= game.unitCap) {
            int oi = occ - 1;
            if ((game.units[0][oi] > 0)&(game.units[8][oi] < 3)&(game.units[8][oi] != game.units[8][unit])) {
              movable = false;
              break;
            }
          }
          // the first occupied cell ends the scan
          break;
        }
      }
    }
    return movable;
  }

  /**
   * Counts a side's movable units and their summed strength, rewriting row 17 as 0 for movable and
   * 1 for busy. For side 1, row 17 is then cleared for every live unit, so greedyAssign can target
   * any of them. Example: movable strengths 3 and 5 plus an engaged 2 give {2, 8}.
   */
  private final int[] countFreeUnits(int type) {
    int n = 0;
    int power = 0;
    for (int i = 0; i < game.unitCap; i++) {
      if ((game.units[0][i] > 0)&(game.units[8][i] == type)) {
        boolean movable = isMovable(i);
        if (movable) {
            game.units[17][i] = 0;
          n++;
          power += game.units[10][i];
        } else {
          game.units[17][i] = 1;
        }
        if (type == 1) {
            game.units[17][i] = 0;
        }
        
      }
    }
    return new int[]{n, power};
  }

  /**
   * Scores each free side 2 unit as side 2 minus side 1 strength nearby, its own strength
   * included. Because the best score starts at 0, only a positive margin qualifies; otherwise -1
   * is returned.
   */
  private final int findBestCandidate() {
    int bestIdx = -1;
    int bestScore = 0;
    for (int i = 0; i < game.unitCap; i++) {
      if ((game.units[0][i] > 0)&(game.units[8][i] == 2)&(game.units[17][i] <= 0)) {
        int[] nb = countNearby(game.units[1][i], game.units[2][i]);
        int score = nb[3] - nb[1];
        if (score > bestScore) {
          bestScore = score;
          bestIdx = i;
        }
      }
    }
    return bestIdx;
  }

  /**
   * Acts only if side 1 near the base is both outnumbered and outmatched by the free side 2
   * totals. In that case it orders nearest side 2 units to the base with code 32 + ei.
   */
  private final void assignTo(int ei) {

    if ((ei < 0)|(ei >= game.baseCap)) {
      return;
    }
    if (game.bases[0][ei] > 0) {

      int mi = -1;
      int[] counts = countNearby(game.bases[1][ei], game.bases[2][ei]);
      int playerCount = counts[0];
      int playerStrength = counts[1];
      if ((playerCount < freeEnemyUnits)&(playerStrength < freeEnemyStrength)) {
        int strengthBefore = freeEnemyStrength;
        // With one side 1 unit of strength 4 near the base, tries 0 and 1 always run. From try 2
        // on, the loop stops once more than 4 strength has left the free pool.
        for (int i = 0; (i < game.unitCap)&!((i > playerCount)&(strengthBefore-freeEnemyStrength > playerStrength)); i++) {
          mi = game.findNearestUnit(game.bases[1][ei], game.bases[2][ei], 2, false);
          if ((mi >= 0)&(mi < game.unitCap)) {
            applyOrder(mi, 32 + ei);
          }
        }
        return;
      }
    }
  }

  /**
   * Same dispatch rule as assignTo, but it is centred on a live unit and passes that unit's index
   * to applyOrder as the order code.
   */
  private final void assignToUnit(int unitIdx) {
    if ((unitIdx < 0)|(unitIdx >= game.unitCap)) {
      return;
    }
    if (game.units[0][unitIdx] > 0) {

      int mi = -1;
      int[] counts = countNearby(game.units[1][unitIdx], game.units[2][unitIdx]);
      int playerCount = counts[0];
      int playerStrength = counts[1];
      if ((playerCount < freeEnemyUnits)&(playerStrength < freeEnemyStrength)) {
        int strengthBefore = freeEnemyStrength;
        for (int i = 0; (i < game.unitCap)&!((i > playerCount)&(strengthBefore-freeEnemyStrength > playerStrength)); i++) {
          mi = game.findNearestUnit(game.units[1][unitIdx], game.units[2][unitIdx], 2, false);
          if ((mi >= 0)&(mi < game.unitCap)) {
            applyOrder(mi, unitIdx);
          }
        }
      }
      return;
    }
  }

  /**
   * Difficulty used in tick's delay; a higher level shortens the pause between cycles.
   */
  static int level = 10;
  /**
   * These totals are refreshed in phase 0, and the free enemy totals also shrink with each order
   * applyOrder issues.
   */
  int neutralBases = 0;
  int playerBases = 0;
  int enemyBases = 0;
  int freePlayerUnits = 0;
  int freePlayerStrength = 0;
  int freeEnemyUnits = 0;
  int freeEnemyStrength = 0;
  int enemyUnits = 0;
  int phase = 0;
  long lastTick = 0 ;
  /**
   * Advances one phase per call. Phase 0 waits for the cycle delay, and phases 5, 6 and 9 to 20
   * only advance the counter. Nothing happens while the enemy is frozen.
   */
  final void tick() {
    if (GameCanvas.frozenEnemy) {
        return;
    }
    if (phase == 0) {
      long curr = System.currentTimeMillis();
      // If levelCount exceeds level by 2, the delay is 133 + 2 * 500 = 1133 ms.
      long tickDelay = 133 + (GameCanvas.levelCount - level) * 500;
      if (curr < lastTick + tickDelay) {
        return;
      }
      lastTick = curr;
    }

    switch (phase) {
      case 0:
        int[] baseCounts = countBases();
        neutralBases = baseCounts[0];
        playerBases = baseCounts[1];
        enemyBases = baseCounts[2];
        // Side 1's call also clears its row 17, so greedyAssign sees every side 1 unit as
        // unserved.
        int[] playerCounts = countFreeUnits(1);
        freePlayerUnits = playerCounts[0];
        freePlayerStrength = playerCounts[1];
        int[] enemyCounts = countFreeUnits(2);
        freeEnemyUnits = enemyCounts[0];
        freeEnemyStrength = enemyCounts[1];
        {
          enemyUnits = 0;
          for (int i = 0; i < game.unitCap; i++) {
            if ((game.units[0][i] > 0)&(game.units[8][i] == 2)) {
              enemyUnits++;
            }
          }
        }
        break;
      case 1:
        markCovered();
        break;
      // Phases 2 to 4 defend side 2 bases that side 1 outnumbers or outmatches, then take neutral
      // bases, then attack side 1 bases.
      case 2:
        if ((playerBases > 0)&(freeEnemyUnits > 0)&(freeEnemyStrength > 0)) {
          assignAll(2);
        }
        break;
      case 3:
        if ((neutralBases > 0)&(freeEnemyUnits > 0)&(freeEnemyStrength > 0)) {
          assignAll(0);
        }
        break;
      case 4:
        if ((playerBases > 0)&(freeEnemyUnits > 0)&(freeEnemyStrength > 0)) {
          assignAll(1);
        }
        break;
      case 7:
        if ((freeEnemyUnits > 0)&(freeEnemyStrength > 0)) {
          greedyAssign();
        }
        break;
      case 8:
        // Requires side 2 to have at least two more units than side 1 has free, and more bases
        // than the other owners combined. Every free movable side 2 unit is then pointed at the
        // same side 1 unit, because the choice does not depend on i.
        if ((enemyUnits > freePlayerUnits+1)&(enemyBases > playerBases+neutralBases)) {
          if ((freeEnemyUnits > 0)&(freeEnemyStrength > 0)) {
            for (int i = 0; i < game.unitCap; i++) {
              if ((game.units[0][i] > 0)&(game.units[8][i] == 2)&(game.units[17][i] <= 0)) {
                boolean movable = isMovable(i);
                if (movable) {
                  int bestThreat = 10000;
                  int bestMi = -1;
                  for (int m = 0; m < game.unitCap; m++) {
                    if ((game.units[0][m] > 0)&(game.units[8][m] == 1)) {
                      int[] nb = countNearby(game.units[1][m], game.units[2][m]);
                      int threat = nb[1] - nb[3];
                      if (threat < bestThreat) {
                        bestThreat = threat;
                        bestMi = m;
                      }
                    }
                  }
                  if (bestMi >= 0) {
                    game.units[7][i] = bestMi + 1;
                  }
                }
              }
            }
          }
        }
        break;
    }

    // The wrap to 0 makes the next call wait for the cycle delay again.
    phase++;
    if (phase > 20) {
      phase = 0;
    }
  }

  /**
   * Clears row 7 on every counted base, so targeting and coverage flags restart each cycle.
   */
  private final int[] countBases() {
    int neutral = 0;
    int player = 0;
    int enemy = 0;
    for (int i = 0; i < game.baseCap; i++) {
      if ((game.bases[0][i] > 0)&(game.bases[5][i] >= 0)&(game.bases[5][i] <= 2)) {
        int owner = game.bases[5][i];
        {
          game.bases[7][i] = 0;
          if (owner == 0) {
            neutral++;
          } else if (owner == 1) {
            player++;
          } else if (owner == 2) {
            enemy++;
          }
        }
      }
    }
    return new int[]{neutral, player, enemy};
  }

  /**
   * Takes the unit out of the free pool and lowers the free side 2 totals. Bad indices, negative
   * codes, a missing base, and codes below 32 but not below unitCap change nothing.
   */
  private final void applyOrder(int unitIdx, int order) {
    if ((unitIdx < 0)|(unitIdx >= game.unitCap)) {
      return;
    }
    if (order < 0) {
      return;
    }
    // orders from 32 upwards point at a base, lower ones at a unit
    if (order >= 32) {
      int ti = order - 32;
      if ((ti < game.baseCap)&&(game.bases[0][ti] > 0)) {
        game.units[13][unitIdx] = game.bases[1][ti];
        game.units[14][unitIdx] = game.bases[2][ti];
        // State -10 is picked up by run's below -9 test and handed to findPath.
        game.units[12][unitIdx] = -10;
        game.units[17][unitIdx] = 1;
        freeEnemyUnits--;
        freeEnemyStrength = freeEnemyStrength - game.units[10][unitIdx];
      }
    } else if (order < game.unitCap) {
      // Stored plus one so that 0 keeps meaning no target.
      game.units[7][unitIdx] = order + 1;
      game.units[17][unitIdx] = 1;
      freeEnemyUnits--;
      freeEnemyStrength = freeEnemyStrength - game.units[10][unitIdx];
    }
  }

  /**
   * Walks unit slots every 30 ms, stopping a pass when running is cleared or the menu is open.
   */
  @Override
  public final void run() {
    active = true;
    int pathFindLimit = 3;
    while (running) {
      try {
        Thread.sleep(30);
      } catch (Exception ex) {
      }
      // Reset each pass because a request for unit 0 lowers the limit to 2, which leaves only
      // sides below 2 for the rest of that pass.
      pathFindLimit = 3;

      for (int z = 0; z < game.unitCap; z++) {

        if (game.soundCue >= 0) {
          game.playSound(game.soundCue);
          game.soundCue = -1;
        }

        if (game.playerKilled) {
          game.vibrate();
          game.playerKilled = false;
        }

        if (!running) {
          break;
        }

        if (game.menuOpen) {
          break;
        }

        if (requestIndex < 0) {
          tick();
        }

        if (requestIndex == 0) {
          pathFindLimit = 2;
        }

        if (requestIndex >= 0) {
          // The walk continues from the requested slot, so earlier slots are skipped this pass.
          z = requestIndex;
          requestIndex = -1;
        }

        // State -12 from an interrupted search also passes the below -9 test and is retried.
        // Exceptions are dropped so other units keep being served.
        try {
          if ((game.units[0][z] > 0)&(game.units[8][z] < pathFindLimit)&(game.units[12][z] < -9)) {
            findPath(z, game.units[13][z], game.units[14][z]);
          }
        } catch (Exception ex) {
        }
      }
    }
    active = false;
  }

  /**
   * Spreads a distance wave out from the destination, then walks back from the start down
   * decreasing values, writing steps into pathX and pathY. State is -12 during the search, 0 on
   * success and -1 on failure, but a failing side 1 unit returns to -10 and is searched again.
   */
  final void findPath(int unitNo, int destx, int desty) {

    if ((destx == game.units[1][unitNo])&(desty == game.units[2][unitNo])) {
      game.units[12][unitNo] = -1;
      return;
    }

    int gridWidth = game.mapMaxX + 2;
    int gridHeight = game.mapMaxY + 2;
    // Map cell (i, j) sits at (i + 1, j + 1), and a ring of blocked cells keeps neighbour lookups
    // inside the array.
    byte[][] grid = new byte[gridWidth + 1][gridHeight + 1];
    int lengthLimit = game.maxPathLength;
    // Nonzero for side 2 only, so only enemy searches give way to a request.
    long timeOut = 2; 
    if (game.units[8][unitNo] == 1) {
      timeOut = 0;
    }

    game.units[12][unitNo] = -12; 

    int i, j;
    int newValue;

    try {

        for (i = 0; i <= gridWidth; i++) {
        grid[i][0] = 127;
        grid[i][gridHeight] = 127;
      }
      for (j = 0; j <= gridHeight; j++) {
        grid[0][j] = 127;
        grid[gridWidth][j] = 127;
      }

      for (j = 0; j <= game.mapMaxY; j++) {
        for (i = 0; i <= game.mapMaxX; i++) {
          // 127 blocks, 126 is free and unreached, 125 is the start, and the wave counts up from
          // the destination's 0.
          if (game.occupancy[i][j] > 0) {
            grid[i + 1][j + 1] = 127;
          } else {
            grid[i + 1][j + 1] = 126;
          }
        }
      }


      int startX = game.units[1][unitNo];
      int startY = game.units[2][unitNo];
      // Set after the occupancy pass so the start is marked even if its cell is occupied.
      grid[startX + 1][startY + 1] = 125;
      grid[destx + 1][desty + 1] = 0;





      byte nbr;
      newValue = 0;
      byte[] dxi = {-1, 1, 0, 0};
      byte[] dyj = {0, 0, -1, 1};
      int nbrs = dxi.length;

      // flood fill distances outward from the destination until the start cell is reached
      pathloop:
      while (newValue < lengthLimit) {
        // Cues are relayed here too so a long search does not hold them back.
        if (game.soundCue >= 0) {
          game.playSound(game.soundCue);
          game.soundCue = -1;
        }

        if (game.playerKilled) {
          game.vibrate();
          game.playerKilled = false;
        }

        // Each pass gives free neighbours of cells at the current distance the next value. Meeting
        // the start ends the wave with newValue one less than the start's distance.
        for (j = 0; j <= gridHeight; j++) {
          // Returning here leaves state -12, so run retries the search later.
          if ((requestIndex >= 0) & (timeOut > 0)) {
            return;
          }
          for (i = 0; i <= gridWidth; i++) {
            if (grid[i][j] == newValue) {
              for (nbr = 0; nbr < nbrs; nbr++) {
                byte result = grid[i + dxi[nbr]][j + dyj[nbr]];

                if (result == 126) {
                  grid[i + dxi[nbr]][j + dyj[nbr]] = (byte) (newValue + 1);
                }

                if (result == 125) {
                  break pathloop;
                }
              }
            }
          }
        }

        newValue++;

      }

      // Reaching lengthLimit means no path within the limit, which covers an unreachable start.
      if (newValue < lengthLimit) {

        // walk from the start towards ever lower distances, recording each step
        int x = startX + 1;
        int y = startY + 1;

        int pathLength = 0;
        int lowestX = x;
        int lowestY = y;
        int minValue = 125;

        // Values strictly fall until the destination's 0. With the destination two free cells
        // right of the start, the middle cell is 1 and the walk records two steps.
        while ((pathLength < lengthLimit)&(minValue > 0)) {
          for (nbr = 0; nbr < nbrs; nbr++) {
            byte result = grid[x + dxi[nbr]][y + dyj[nbr]];
            if (result < minValue) {
              minValue = result;
              lowestX = x + dxi[nbr];
              lowestY = y + dyj[nbr];
            }
          }
          game.pathX[pathLength][unitNo] = (byte) (lowestX - 1);
          game.pathY[pathLength][unitNo] = (byte) (lowestY - 1);
          pathLength++;
          x = lowestX;
          y = lowestY;
        }

        game.units[12][unitNo] = 0;
      } else {
        // Side 1 units go back to -10 so run searches again.
        game.units[12][unitNo] = -1; 
        if (game.units[8][unitNo] == 1) {
          game.units[12][unitNo] = -10;
        }
      }
    } catch (Exception ex) {
    }

    return;
  }

  /**
   * Picks a position from findBestCandidate and an unflagged base of the owner for assignTo, then
   * flags that base. Owners 0 and 2 take the nearest base by the larger axis gap, and owner 2 only
   * where side 1 has more units or strength. Owner 1 takes the lowest side 1 minus side 2
   * strength.
   */
  private final void assignAll(int targetType) {
    for (int round = 0; (freeEnemyUnits > 0)&(freeEnemyStrength > 0)&(round < game.baseCap); round++) {
      int ai = findBestCandidate();
      if (ai < 0) {
        break;
      }
      int ax = game.units[1][ai];
      int ay = game.units[2][ai];
      int bestDist = 100;
      int bestCost = 100000;
      int bestEi = -1;
      for (int ei = 0; ei < game.baseCap; ei++) {
        if ((game.bases[0][ei] > 0)&(game.bases[5][ei] == targetType)&(game.bases[7][ei] <= 0)) {
          int dist = Math.abs(game.bases[1][ei] - ax);
          int dist2 = Math.abs(game.bases[2][ei] - ay);
          if (dist2 > dist) {
            dist = dist2;
          }
          boolean underThreat = false;
          if (targetType == 2) {
            int[] nb = countNearby(game.bases[1][ei], game.bases[2][ei]);
            underThreat = (nb[0] > nb[2])|(nb[1] > nb[3]);
          }
          if ((targetType < 2)|(underThreat)) {
            if (targetType == 1) {
              int[] nb = countNearby(game.bases[1][ei], game.bases[2][ei]);
              int threat = nb[1] - nb[3];
              // For owner 1, underThreat is always false, so only the strength margin decides.
              if ((threat < bestCost)|(underThreat)) {
                bestCost = threat;
                bestEi = ei;
              }
            } else {
              if (dist < bestDist) {
                bestDist = dist;
                bestEi = ei;
              }
            }
          }
        }
      }
      if (bestEi >= 0) {
        assignTo(bestEi);
        game.bases[7][bestEi] = 1;
      }
    }
  }
}
