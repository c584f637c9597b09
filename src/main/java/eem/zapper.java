package eem;

import eem.external.trees.secondGenKD.KdTree;

import java.util.ArrayList;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class zapper extends AdvancedRobot {

	
	
	//fire variables
	
	double bulletEnergy = 3 ;
	double firingAngle =  0 ;
	double gunPrecision = Math.PI/60 ;  //3 degrees in radians

	//
	
	////state variables
	
	long time = 0;
	
	//class BotStatus is used to record info 
	//for this bot and the enemy bot
	
	botStatus enemy = null;
	botStatus bot = null;
	
	//battlefield
	Point BattleField = new Point();
	double BattleFieldDiagonal = 0 ; //just a value
	
	//bullet
	Bullet _bullet = null;
	
	//Driver object
	Driver _driver = null;
	
	static long firedBulletCnt = 0;
	static long hitBulletCnt = 0;
	
	//the waves i send to the enemy
	public ArrayList<Wave> myWaves = new ArrayList<Wave>();
	//the waves the enemy sends to me
	public ArrayList<Wave> enemyWaves = new ArrayList<Wave>();


	//params for myTreeNearestNeighbour
	int neigborsNum = 10;
	int myGunKdTreeSize = 10000;
	int myGunKdTreeDims =  6;		//dimensions
	//per dimension weights
	double  [] myGunKdTreeWeights =
		   {1, 1,1, 1,//enemy distance, lateral and radial speed, corner closeness
			1, 1 };	//corner rel speed and enemy average speed
	// myTreeNearestNeighbour
	public static KdTree.WeightedManhattan<Hit> hitsByMeTree = null;

	
	/**
	 * Runs once per round. The battlefield size and diagonal are set first because the driver and
	 * the wave code read them.
	 */
	public void run() {
		
		BattleField.x = (getBattleFieldWidth());
		BattleField.y = (getBattleFieldHeight());
		BattleFieldDiagonal = BattleField.dist(new Point()); 
		
		_driver = new RandomCircle();

		// Waves hold times from the previous round, so they are replaced at round start; the
		// static tree is kept and keeps learning across rounds.
		myWaves = new ArrayList<Wave>(); //flush previous round waves
		enemyWaves = new ArrayList<Wave>();
		
		// Created only once, so hits recorded in earlier rounds stay available for aiming.
		if (hitsByMeTree == null) {
			hitsByMeTree = new KdTree.WeightedManhattan<Hit>( myGunKdTreeDims,  myGunKdTreeSize);
			hitsByMeTree.setWeights(myGunKdTreeWeights);
		}

		// make sure gun moves independent
		// from body
		setAdjustGunForRobotTurn(true);
		// and radar independent from gun
		setAdjustRadarForGunTurn(true);

		// Spins the radar until the first scan; onScannedRobot then replaces this with a narrow
		// sweep.
		setTurnRadarRight(Double.POSITIVE_INFINITY);

		while (true) {		
			// Sets time before updateMasterBot, whose same-tick guard compares against it.
			initTic(); // time, this bot status, waves, fired bullet count
			_driver.move();
			execute(); 
		}

		
	}
	
	////drivers
		public class Driver{
			Point destinationPoint = new Point(BattleField.x / 2 , BattleField.y / 2);
	
			public void move() {
				return;
			}
			
		}
	// circling driver
		public class RandomCircle extends Driver {
			double turnCoef = 1;
			double moveCoef = 0;
			
		public void move() {
					
				Point newPos = new Point();
				double moveRadius = 200;
				
				if (enemy == null) {
					destinationPoint.x = BattleField.x / 2;
					destinationPoint.y = BattleField.y / 2;
					moveToDestination(destinationPoint);
				} else {
					// Angle points from the enemy to this bot, so an angleSpread of 0 walks
					// straight away from the enemy.
					double angle =  enemy.pos.angleTo(bot.pos);
					double desiredDistance = BattleFieldDiagonal / 3;
					double dist = bot.pos.dist(enemy.pos);
					
					//keep direction while within 100 units of the enemy
					int nearEnemy = dist <= 100 ? 1 : 0; 
					
					//choose new random direction every 0-40 tics
					moveCoef -= 1;
					
					// moveCoef counts down by one each tick; the direction flips only when it runs
					// out and the bot is not within 100 units.
					if ((moveCoef < 0) && (nearEnemy != 1)) {
							
							turnCoef *= -1;
							
							moveCoef = Math.random() * 40;
							if (Math.random() < .1) {
								moveCoef = Math.random() * 20; //do a jitter
							}
						
					}
					
					//angle = 90 degrees, if you are desiredDistance away from enemy
					//angle = 0, if you are near enemy
					double angleSpread =  (Math.PI/2 ) * (dist / desiredDistance);
					if (dist < 55) {
						angleSpread = 0 ; //get away near bot
					}
					double walkingAngle = angle + turnCoef * angleSpread;
					// Each retry rotates the destination by 18 degrees in the circling direction.
					double angleStep = turnCoef * (0.1 * Math.PI);
					double legLengthJitter = 10 ;
					
					Point minPoint = new Point(18,18);
					Point maxPoint = new Point(BattleField.x - 18, BattleField.y - 18);
					
					//rotate until the destination is inside the battlefield
					do {
						newPos.x = bot.pos.x + moveRadius * Math.cos(walkingAngle);
						newPos.y = bot.pos.y + moveRadius * Math.sin(walkingAngle);
						walkingAngle += angleStep;
					}while (!newPos.isInsideBox(minPoint, maxPoint));
					destinationPoint.x = newPos.x;					
					destinationPoint.y = newPos.y;
				
					moveToDestination(destinationPoint);
				}
			}
		}

		
		///END DRIVER DRIVER ***********************
		
	
	////helpers
	public void moveToDestination(Point destinationPoint) {

		double destinationAngle = bot.pos.angleTo(destinationPoint);
		
		// bot.heading is already a counter-clockwise math angle, matching angleTo.
		double deltaAngle = destinationAngle - (bot.heading);
		double directionVector;
		double distance = bot.pos.dist(destinationPoint);
		
		deltaAngle = Utils.normalRelativeAngle(deltaAngle);

		// Go straight (positive distance) or reverse?
		directionVector = 1;

		// if (move is farther behind than in front) reverse
		if (Math.abs(deltaAngle) > Math.PI / 2) {

			directionVector = -1;
			deltaAngle = Utils.normalRelativeAngle(deltaAngle - Math.PI);
		}

		// Positive deltaAngle is counter-clockwise, which is a left turn.
		setTurnLeftRadians(deltaAngle);// turns towards destin
		setAhead(directionVector*distance);

		
	}


	
	public void initTic() {
		
		time = getTime();

		//cache this bot
		updateMasterBot();
			
		updateMyWaves();
		
		//if a bullet was fired previous turn
		//count it in THIS turn
		//TODO:should be in onBulletHit
		if (_bullet != null) {
			// setFireBullet is called inside onScannedRobot, so the bullet is counted on the
			// following tick.
			firedBulletCnt++;
			_bullet = null;

		}
		
				
	}
	
	public void updateMasterBot() {
		double prevSpeed = 0;
		if (bot != null) {
			// onScannedRobot and initTic can both call this in the same tick; without the guard,
			// prev would point at a copy from that same tick.
			if (time == bot.time) { 
				//already cached data
				return;
			}
			
			prevSpeed = bot.averageSpeed;
				
		}
		botStatus prevBot = bot;
		bot = new botStatus();
		bot.prev = prevBot;
		bot.name = getName();
		bot.pos.x = getX();
		bot.pos.y = getY();
		// Converts the compass heading (clockwise from north) into a math angle (counter-clockwise
		// from east).
		bot.heading = Utils.normalRelativeAngle(Math.PI / 2
				- getHeadingRadians())  ;
		bot.speed = getVelocity();
		double forgetOneTic = 0.9;
		// Exponential average. Example: starting from 0 at a constant speed of 8, it reads 0.8
		// after one tick and 1.52 after two.
		bot.averageSpeed= forgetOneTic * prevSpeed + (1 - forgetOneTic) * bot.speed;
		bot.time = getTime();
		bot.velocity.x = bot.speed * Math.cos(bot.heading);
		bot.velocity.y = bot.speed * Math.sin(bot.heading);
	}
	
	
	
	
	public void updateMyWaves() {
		//first add new wave to myWaves
		if ((bulletEnergy < 0.1) || (enemy == null)) {
			// safety check, no wave
		}
		else {
		
			Wave wave = new Wave();
			if (bot.prev != null) {
				// Uses the previous tick's position because the shot was ordered on that tick;
				// source.time also sets where distance starts.
				wave.source = bot.prev;
			}else {
				wave.source = bot;
			}
			// target as it was one tick earlier, if known
			if (enemy.prev != null) {
				wave.target = enemy.prev;
			}else {
				wave.target = enemy;
			}

			// TODO: maybe should be set with some offset for targeting
			wave.bulletEnergy = bulletEnergy;
			myWaves.add(wave);
		}
		// then try to match it against enemyPos
		for (int i=0; i<myWaves.size(); ++i) {
			Wave wave = myWaves.get(i);
			
			// Every tick the wave stays within 18 units of the enemy adds another Hit, so one wave
			// can add several points.
			if (wave.isCrossing(enemy.pos)) {
				double hitAngle = wave.hitAngle(enemy.pos);
				Hit hit = new Hit();
				hit.hitAngle = hitAngle;  //angle offset of enemy on the wave
				// situation at the time the wave was sent
				double [] coord = wave.source.treeCoord(wave.target);
				hitsByMeTree.addPoint(coord, hit);
			}
			if (wave.isOutside()) {
				myWaves.remove(i);
				// Steps back so the element shifted into slot i is not skipped.
				--i;
			}
			
		}
	}
	
	

	public class botStatus {
		Point pos = new Point();
		botStatus prev = null; //status one step earlier
		double energy = 0;
		double heading = 0;
		double speed = 0;
		double averageSpeed = 0;
		String name = "";
		long time = 0;
		Point velocity = new Point();
		
		double [] treeCoord(botStatus enemy) {
			// The length must equal myGunKdTreeDims and the number of weights in
			// myGunKdTreeWeights.
			double [] result = new double[myGunKdTreeDims]; 
			double d = 1;
			d = pos.dist(enemy.pos) / BattleFieldDiagonal;
			result[0] = d; //distance to enemy
			
			double COEF = 1 / 8.0;
			
			d = 1 ;
			// Dividing by 8 (the top robot speed) keeps the speed features in about [-1, 1].
			d = COEF * pos.lateralVelocityOf(enemy);
			result[1] = d ;//enemy lateral to bot speed 
			d = COEF *  pos.radialVelocityOf(enemy);
			result[2] = d;  //enemy radial speed to bot
			
			//distance and relative speed to nearest corner
			double nearestDist = Double.POSITIVE_INFINITY;
			double r = 0;
			Point nearestCorner = new Point();
			
			{
				Point _p = new Point();
				_p.x = 0;
				_p.y = 0;
				d = _p.dist(enemy.pos);
				nearestDist = d;
				nearestCorner.x = _p.x;
				nearestCorner.y = _p.y;
			}
			{
				Point _p = new Point();
				_p.x = BattleField.x;
				_p.y = BattleField.y;
				d = _p.dist(enemy.pos);
				if (d < nearestDist) {
					nearestDist = d;
					nearestCorner.x = _p.x;
					nearestCorner.y = _p.y;
				}
			}
			{
				Point _p = new Point();
				_p.x = 0;
				_p.y = BattleField.y;
				d = _p.dist(enemy.pos);
				if (d < nearestDist) {
					nearestDist = d;
					nearestCorner.x = _p.x;
					nearestCorner.y = _p.y;
				}
			}
			{
				Point _p = new Point();
				_p.x = BattleField.x;
				_p.y = 0;
				d = _p.dist(enemy.pos);
				if (d < nearestDist) {
					nearestDist = d;
					nearestCorner.x = _p.x;
					nearestCorner.y = _p.y;
				}
			}
			
			
			double cornerRange = 40; //desired
			// Equals 1 at 18 units from the corner and 0.5 at 58 units (1600 / (1600 + 1600)),
			// then falls toward 0.
			result[3] = cornerRange * cornerRange / (cornerRange * cornerRange + (nearestDist - 18) * (nearestDist - 18));
			d =  nearestCorner.radialVelocityOf(enemy) / 8;
			result[4] = d ;
			
			d = enemy.averageSpeed / 8;
			result[5] = d ; 
			
			return result;
		}
		
		public String toString () {
			String result = "";
			result += name + " status at time ";
			result += time + ":";
			result += " position " + pos;
			result += ", speed " + speed;
			result += ", averageSpeed " + averageSpeed;
			result += ", heading " + heading;
			result += ", velocity " + velocity;
			return result;
		}
	}
	
	
	//// EVENTS EVENTS EVENTS
	public void onScannedRobot(ScannedRobotEvent event) {
		//cache time, this bot status
		time = getTime();
		//cache this bot
		updateMasterBot();
		
		//absolute bearing to enemy
		double enemyAbsoluteBearing = Utils.normalAbsoluteAngle(getHeadingRadians()
                + event.getBearingRadians());

		double distance = event.getDistance();
		
		//backup values, useful for speed
		double prevEnemySpeed = 0;
		double prevEnemyEnergy = 0;
		double enemyEnergyLost = 0;
		if (enemy != null) {
			prevEnemySpeed = enemy.averageSpeed;
			prevEnemyEnergy = enemy.energy;
		}

			//cache enemy object
			botStatus prevEnemy = enemy;
			enemy = new botStatus();
			enemy.prev = prevEnemy;
			
			enemy.energy = event.getEnergy();
			// Uses a compass bearing, so x takes sin and y takes cos.
			enemy.pos.x = bot.pos.x  + Math.sin(enemyAbsoluteBearing) * distance;
			enemy.pos.y = bot.pos.y  + Math.cos(enemyAbsoluteBearing)	* distance;
			enemy.name = event.getName();
			enemy.heading = Utils.normalRelativeAngle(Math.PI / 2
					- event.getHeadingRadians()) ;
			enemy.speed = event.getVelocity();
			double forgetOneTic = 0.9;
			enemy.averageSpeed = forgetOneTic * prevEnemySpeed + (1 - forgetOneTic) * enemy.speed;
			enemy.velocity.x = enemy.speed * Math.cos(enemy.heading);
			enemy.velocity.y = enemy.speed * Math.sin(enemy.heading);
			enemy.time = time;

			//check if enemy even fired
			//maybe it hit us?
			enemyEnergyLost = prevEnemyEnergy - enemy.energy;

			// Bullet power runs from 0.1 to 3, so an energy drop in that range is logged as a
			// shot.
			if ((enemyEnergyLost >= 0.1) && (enemyEnergyLost <= 3 )) {
				// between 0.1 and 3 (min and max fire amount)
				//assume its a shot
				dbg("detected enemy " + enemy.name + " fire at time " + time  + " with bullet energy " + enemyEnergyLost);
			}
		
			

		//scan in opposite direction, AF style
			double radarTurn =
				// radar offset to target
				Utils.normalRelativeAngleDegrees(getHeading() + event.getBearing() - getRadarHeading());
			// Turn the radar to scan farther over the target
			//TODO: should check if event was detected by narrow beam
			//if it was, then scan_angle = 2*precise_beam angle
			//otherwise widen
			if (radarTurn > 0)
				radarTurn += 22;
			else
				radarTurn -= 22;
			setTurnRadarRight(radarTurn);
			


			//aim using nearest recorded hits
			
			double [] coord = bot.treeCoord(enemy);
			//relative enemy's attitude
			List<KdTree.Entry<Hit> > result = hitsByMeTree.nearestNeighbor( coord , neigborsNum, true );
			if (result.size() != 0) {
				double weightedHitSum = 0;
				double weightSum = 0;
				
				for (KdTree.Entry<Hit> e_ : result) {
					// Weight is 1 at tree distance 0 and 0.5 at 0.01; every weight is positive.
					double weight = 0.01 / (0.01 + e_.distance); //never infinite
					
					weightSum += weight;
					weightedHitSum += weight * e_.value.hitAngle;
				}
				
				if (weightSum == 0) {
					weightSum = 1;
				}
				firingAngle = weightedHitSum / weightSum;	
			} else {
				firingAngle = 0;  //shoot directly
			}

			// This is roughly the enemy's angular half-width. Example: at 360 units it is 0.05
			// rad, so the head-on threshold is 0.0025 and the offset is 0.01.
			double enemyWidth = 18 / bot.pos.dist(enemy.pos);
			
			if ((Math.abs(firingAngle) < enemyWidth / 20)) {
				//nearly head-on, shoot slightly to a random side
				if (Math.random() > 0.5) {
					firingAngle= enemyWidth /5 ;
				} else {
					firingAngle= -enemyWidth /5 ;
				}
				//TODO: wiggle a bit
			}
			
			
			
			// Negated because the gun turns left; firingAngle is counter-clockwise like the
			// recorded hitAngle.
			double bearingFromGun = -Utils.normalRelativeAngle(getHeadingRadians()
																+ event.getBearingRadians() - getGunHeadingRadians())
					+ firingAngle;
			
			//TODO: check interplay
			// between best fireAngle and gun moveAngle
			//each refines the other
			
			// be aggressive
			double d = 1;
			setTurnGunLeftRadians(d * bearingFromGun);

			// if (gun is pointing at target)
			
			if (Math.abs(bearingFromGun) < gunPrecision) {
				// Capped at 2, and kept 0.05 below current energy so firing never spends it all.
				bulletEnergy = Math.min(getEnergy() - 0.05, 2);
				
				
				// Stays just above the 0.1 minimum bullet power.
				if (bulletEnergy > 0.101) {
					_bullet = setFireBullet(bulletEnergy);
					
				}
			}
			
	}
	
	public class Wave{
		
		botStatus source = new botStatus();
		botStatus target = new botStatus();
		double bulletEnergy = 0; 
		
		double getSpeed() {
			// Robocode bullet speed, for example 14 for power 2.
			return 20 - bulletEnergy * 3;
		}
		
		double getDistTraveled () {
			return (time - source.time) * getSpeed();
		}
		double getDistTo(Point point) {
			return source.pos.dist(point);
		}
		boolean isOutside() {
			if (getDistTraveled()  > BattleFieldDiagonal) {
				return true;
			} else {
				return false;
			}
		}
		
		boolean isCrossing(Point point) {
			double uncertainty = 18;
			// The wave counts as crossing within 18 units, about half a robot's width.
			if (Math.abs(getDistTraveled() - getDistTo(point)) < uncertainty) 
				return true;
			else
				return false;
		}
		
		double hitAngle(Point point) {
			return Utils.normalRelativeAngle(source.pos.angleTo(point) - source.pos.angleTo(target.pos)) ;
		}

		
	}
	
	public class Hit {
		//angle between the wave's target position
		//and the position where the wave crossed the enemy
		public double hitAngle = 0 ; 
	}
	//core gets hits here
	public void onBulletHit(BulletHitEvent event) {
		hitBulletCnt++;

		// Double division, so a zero fired count gives Infinity or NaN instead of throwing.
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = " + String.format ("%.1f", 100 * hitBulletCnt/((double) firedBulletCnt) ) + " %");
	}
	
	public void onRoundEnded(RoundEndedEvent event) {
		dbg("Round ended");
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = " + String.format ("%.1f", 100 * hitBulletCnt/((double) firedBulletCnt) ) + " %");
		dbg("tree size " + hitsByMeTree.size());
		
	}
	
	public void dbg(Object o) {
		System.out.println(o);
	}
	
	
	
	public class Point{
		 double x = 0;
		  double y = 0;

		public Point() {
			super();
			x = 0;
			y = 0;
		}
		public Point(double x, double y) {
			super();
			this.x = x;
			this.y = y;
		}
		public String toString() {
			return new String("P=( " + x + ", " + y + " )");
		}
		public double dist(Point anotherPoint) {
			double result;
			double dx = x - anotherPoint.x;
			double dy = y - anotherPoint.y;
			result = Math.sqrt(dx*dx + dy*dy);
			return result;
		}
		//returns vector x-y ( vector, in which you have to travel to get to another point)
		public Point vectorToTarget(Point target) {
			Point result = new Point();
			result.x = target.x - x;
			result.y = target.y - y;
			return result;
		}
		
		public double angleTo(Point another) {
			double dx = another.x - x;
			double dy = another.y - y;
			double result = Math.atan2(dy, dx);
			return result;
		}
		
		public double scalarProduct(Point vector) {
			double result;
			result = x * vector.x + y * vector.y;
			return result;
		}
		public double vectorProduct(Point vector){
			double result;
			result  =  x * vector.y  -  y * vector.x ;
			return result;
		}

		public double length() {
			return dist(new Point());
		}
		
		//if enemy moves away || to this vector, score = 0
		public double lateralVelocityOf(botStatus enemy) {
			double result;
			Point dist = vectorToTarget(enemy.pos);
			result = dist.vectorProduct(enemy.velocity);
			// Cross product over length; positive when the enemy moves counter-clockwise around
			// this point.
			result /= dist.length();
			return result;
		}
		//enemy velocity component along the vector to the enemy
		public double radialVelocityOf(botStatus enemy) {
			double result;
			Point dist = vectorToTarget(enemy.pos);
			result = dist.scalarProduct(enemy.velocity);
			result /= dist.length();
			return result;
		}
		/**
		 * Works whichever corner is passed as min or max; the box edges themselves count as
		 * outside.
		 */
		public boolean isInsideBox(Point min, Point max) {
				double x = Math.min(min.x, max.x);
				if (x < this.x) {
					x = Math.max(min.x, max.x);
					if (x > this.x) {
						 x = Math.max(min.y, max.y);
						 if (x > this.y) {
							 x = Math.min(min.y, max.y) ;
							 if (x < this.y) {
								return true;
							 }
						 }
					}
				}
		
				return false;
		}
		
	}

}
