/*
 * Checks the province and city tree that CityHelper loads for the application context, and its
 * lookups by name. The first test walks all 31 provinces. The second finds provinces and cities
 * under both spellings it uses, and expects null for names the data lacks.
 */
package com.norteren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norteren.jikenews.model.Region;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityHelperTest {
	private Region[] regions;

	@Before
	public void setUp() {
		regions = CityHelper.getRegions(RuntimeEnvironment.getApplication());
	}

	@Test
	public void municipalitiesAreTheirOwnOnlyCityOtherProvincesHaveTheirCities() {
		List<String> municipalities = Arrays.asList("北京", "天津", "上海", "重庆");
		assertEquals(31, regions.length);
		for (Region p : regions) {
			Region[] cities = p.getChildren();
			// Municipalities are matched on the alias field. Each must have exactly one child that
			// repeats its code, name, alias and weather code one level down and has no children of
			// its own.
			if (municipalities.contains(p.getAlilas())) {
				assertEquals(1, cities.length);
				Region c = cities[0];
				assertEquals(p.getCode(), c.getCode());
				assertEquals(p.getName() + p.getAlilas() + p.getWeaCode(), c.getName() + c.getAlilas() + c.getWeaCode());
				assertEquals(p.getLevel() + 1, c.getLevel());
				assertEquals(0, c.getChildren().length);
			} else {
				// Every other province needs more than one city. Each city is at level 2 and has a
				// code of its own that shares the province code's first two characters, e.g.
				// 321300 under 320000.
				assertTrue(p.getName(), cities.length > 1);
				for (Region c : cities)
					assertTrue(c.getCode(), c.getLevel() == 2 && !c.getCode().equals(p.getCode())
							&& c.getCode().startsWith(p.getCode().substring(0, 2)));
			}
		}
	}

	@Test
	public void provincesAndCitiesAreFoundByNameOrAlias() {
		assertEquals("320000", CityHelper.getProvinceByName("江苏").getCode());
		assertEquals("440000", CityHelper.getProvinceByName("广东省").getCode());
		assertEquals("321300", CityHelper.getCityByName("宿迁").getCode());
		assertEquals("445300", CityHelper.getCityByName("云浮市").getCode());
		assertEquals("110000", CityHelper.getCityByName("北京").getCode());
		// A name missing from the data gives null rather than an exception.
		assertNull(CityHelper.getProvinceByName("台湾"));
		assertNull(CityHelper.getCityByName("台北"));
	}
}
