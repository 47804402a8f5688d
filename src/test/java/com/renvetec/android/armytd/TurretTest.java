package com.renvetec.android.armytd;

import static org.junit.Assert.*;

import org.junit.Test;

/** Turret's targeting, and its damage and fire rate with the trophy upgrades. */
public class TurretTest extends TntTest {
	private GameEngine g;

	/** Map 1, paused, with a turret of the type at (2, 11), beside the road down column 1. */
	private Turret turret(int type) {
		startTnt();
		g = newGame(R.id.map1_button);
		tap(R.id.pause_button);
		Turret t = g.addTurret(type);
		assertTrue(g.snapTurret(t, cellX(g, 2), cellY(g, 11)));
		g.acceptTurret(t);
		g.pause();
		return t;
	}

	/** A target of the type on map 1's road at the route step, alive with 10000 health. */
	private Target target(int i, int type, int step) {
		Target t = g.targets[i];
		t.setType(type, 1);
		t.setMaxHealth(10000);
		t.setState(Mob.ALIVE);
		t.setPosition(step, 0);
		return t;
	}

	private static double damage(Target t) {
		return (t.type == Target.TANK ? 15000 : t.type == Target.MOTORCYCLE ? 7500 : 10000) - t.health;
	}

	@Test
	public void turretsShootTheTargetInRangeNearestTheEnd() {
		Turret mg = turret(Turret.MACHINEGUN);
		Target behind = target(0, Target.APC, 2);
		Target ahead = target(1, Target.APC, 3);
		Target far = target(2, Target.APC, 12);
		mg.fire();
		assertEquals(1.35, damage(ahead), 1e-9);
		assertEquals(0, damage(behind), 0);
		assertEquals(0, damage(far), 0);
		ahead.setState(Mob.DONE);
		g.gameTime += 600000000L;
		mg.fire();
		// three periods of 0.2 s have passed: three shots at once
		assertEquals(3 * 1.35, damage(behind), 1e-9);
		// once the machine gun's range is upgraded (1.5 times), the far one's neighbour is reached
		Target near = target(3, Target.APC, 5);
		behind.setState(Mob.DONE);
		g.gameTime += 200000000L;
		mg.fire();
		assertEquals(0, damage(near), 0);
		// with nothing in range it stays ready to fire at once
		tnt.turretUpgradeB[Turret.MACHINEGUN] = 2;
		mg.fire();
		assertEquals(1.35, damage(near), 1e-9);
	}

	@Test
	public void damageFollowsTypeLevelAndUpgrades() {
		Turret mg = turret(Turret.MACHINEGUN);
		Target bike = target(0, Target.MOTORCYCLE, 2);
		mg.fire();
		assertEquals(1.35 * 2.5, damage(bike), 1e-9);
		bike.setState(Mob.DONE);
		Target apc = target(1, Target.APC, 2);
		tnt.turretUpgradeA[Turret.MACHINEGUN] = 3;
		mg.setLevel(2);
		g.gameTime += 200000000L;
		mg.fire();
		assertEquals(1.35 * 4 * 2, damage(apc), 1e-9);

		Turret cannon = turret(Turret.CANNON);
		Target tank = target(0, Target.TANK, 2);
		cannon.fire();
		assertEquals(14 * 1.5, damage(tank), 1e-9);
		tank.setState(Mob.DONE);
		Target heli = target(1, Target.HELI, 2);
		g.gameTime += 500000000L;
		cannon.fire();
		assertEquals(14 * 0.57, damage(heli), 1e-9);
		// the speed upgrade (1.4 times) fires four shots in 1.5 s where three were due
		heli.setState(Mob.DONE);
		Target jeep = target(2, Target.JEEP, 2);
		tnt.turretUpgradeB[Turret.CANNON] = 4;
		g.gameTime += 1500000000L;
		cannon.fire();
		assertEquals(4 * 14, damage(jeep), 1e-9);
	}

	@Test
	public void missilesAndLasersHitThroughTheirProjectiles() {
		Turret launcher = turret(Turret.MISSILE);
		Target heli = target(0, Target.HELI, 2);
		tnt.turretUpgradeB[Turret.MISSILE] = 1;
		launcher.fire();
		Projectile missile = g.projectiles[0];
		assertEquals(Mob.ALIVE, missile.state);
		assertEquals(0, damage(heli), 0);
		missile.move(1000000000L);
		assertEquals(50 * 3.6 * 2, damage(heli), 1e-9);

		Turret laser = turret(Turret.LASER);
		laser.setLevel(3);
		Target humvee = target(0, Target.HUMVEE, 2);
		tnt.turretUpgradeA[Turret.LASER] = 1;
		laser.fire();
		Projectile beam = g.projectiles[0];
		beam.move(100000000L);
		assertEquals(0, damage(humvee), 0);
		beam.move(200000000L);
		assertEquals(200 * 9 * 1.25, damage(humvee), 1e-9);
		assertEquals(Mob.DONE, beam.state);
	}
}
