/*
 * Maps land-cover class codes to a display-name string resource, a color and an icon drawable
 * resource, and looks a constant up again from its numeric code. The constructor keeps any
 * non-zero color it is given and otherwise derives one from the code's band through colorFor.
 * fromCode scans the constants in declaration order and falls back to None when no code matches.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

import android.graphics.Color;

public enum Corine
{
	/**
	 * Dummy is the only constant with a negative code and shares None's name resource;
	 * fromCode(-1) returns it, and its icon resource is 0.
	 */
	Dummy(-1, R.string.corine_0, 0xCF482E00, 0),
	/**
	 * Color.TRANSPARENT is 0, so the constructor treats it like the other zero colors and None
	 * actually gets colorFor(0), the under-200 color.
	 */
	None(0, R.string.corine_0, Color.TRANSPARENT, 0),
	ContinuousResidentialArea(111, R.string.corine_111, 0, R.drawable.ic_corine_111),
	DiscontinuousResidentialArea(112, R.string.corine_112, 0, R.drawable.ic_corine_112),
	IndustrialOrCommercialArea(121, R.string.corine_121, 0, R.drawable.ic_corine_121),
	RoadRailNetworksAndAssociatedLand(122, R.string.corine_122, 0, R.drawable.ic_corine_122),
	PortArea(123, R.string.corine_123, 0, R.drawable.ic_corine_123),
	Airport(124, R.string.corine_124, 0, R.drawable.ic_corine_124),
	MineralExtractionSites(131, R.string.corine_131, 0, R.drawable.ic_corine_131),
	LandfillWaste(132, R.string.corine_132, 0, R.drawable.ic_corine_132),
	ConstructionSites(133, R.string.corine_133, 0, R.drawable.ic_corine_133),
	UrbanGreenAreas(141, R.string.corine_141, 0, R.drawable.ic_corine_141),
	SportAndLeisureFacilities(142, R.string.corine_142, 0, R.drawable.ic_corine_142),
	ArchaeologicalSites(143, R.string.corine_143, 0, R.drawable.ic_corine_143),
	NonIrrigatedArableLand(211, R.string.corine_211, 0, R.drawable.ic_corine_211),
	PermanentlyIrrigatedLand(212, R.string.corine_212, 0, R.drawable.ic_corine_212),
	RiceFields(213, R.string.corine_213, 0, R.drawable.ic_corine_213),
	Vineyards(221, R.string.corine_221, 0, R.drawable.ic_corine_221),
	FruitTreesAndBerriesPlantations(222, R.string.corine_222, 0, R.drawable.ic_corine_222),
	OliveGroves(223, R.string.corine_223, 0, R.drawable.ic_corine_223),
	Grassland(231, R.string.corine_231, 0, R.drawable.ic_corine_231),
	AnnualCropsAssociatedWithPermanentCrops(241, R.string.corine_241, 0, R.drawable.ic_corine_241),
	ComplexFarmingSystems(242, R.string.corine_242, 0, R.drawable.ic_corine_242),
	LandCoveredMostlyByAgricultureWithSignificantAreasOfNaturalVegetation(243, R.string.corine_243, 0, R.drawable.ic_corine_243),
	RuralForestAreas(244, R.string.corine_244, 0, R.drawable.ic_corine_244),
	BroadleavedForest(311, R.string.corine_311, 0, R.drawable.ic_corine_311),
	ConiferousForest(312, R.string.corine_312, 0, R.drawable.ic_corine_312),
	MixedForest(313, R.string.corine_313, 0, R.drawable.ic_corine_313),
	NaturalPastures(321, R.string.corine_321, 0, R.drawable.ic_corine_321),
	MoorsAndHeathland(322, R.string.corine_322, 0, R.drawable.ic_corine_322),
	SclerophyllousVegetation(323, R.string.corine_323, 0, R.drawable.ic_corine_323),
	TransitionalWoodlandShrub(324, R.string.corine_324, 0, R.drawable.ic_corine_324),
	/**
	 * Codes 331 to 335 pass explicit colors, so colorFor is bypassed for them even though their
	 * codes fall into its under-500 band.
	 */
	SandBeachesDunes(331, R.string.corine_331, 0xfffff94e, R.drawable.ic_corine_331),
	Rocks(332, R.string.corine_332, 0xffd1d9d6, R.drawable.ic_corine_332),
	AreasWithSparseVegetation(333, R.string.corine_333, 0xffd9ac3c, R.drawable.ic_corine_333),
	BurntAreas(334, R.string.corine_334, 0xffab3d3d, R.drawable.ic_corine_334),
	GlaciersAndPerpetualSnow(335, R.string.corine_335, 0xffffffff, R.drawable.ic_corine_335),
	InlandMarshes(411, R.string.corine_411, 0, R.drawable.ic_corine_411),
	Peatlands(412, R.string.corine_412, 0, R.drawable.ic_corine_412),
	CoastalMarshes(421, R.string.corine_421, 0, R.drawable.ic_corine_421),
	SaltPit(422, R.string.corine_422, 0, R.drawable.ic_corine_422),
	TidalAreas(423, R.string.corine_423, 0, R.drawable.ic_corine_423),
	WaterFlows(511, R.string.corine_511, 0, R.drawable.ic_corine_511),
	WaterCollections(512, R.string.corine_512, 0, R.drawable.ic_corine_512),
	CoastalLagoons(521, R.string.corine_521, 0, R.drawable.ic_corine_521),
	Estuaries(522, R.string.corine_522, 0, R.drawable.ic_corine_522),
	SeaAndOcean(523, R.string.corine_523, 0, R.drawable.ic_corine_523);

	/**
	 * All four fields are set only in the constructor; the enum has no setters.
	 */
	private int code;
	private int nameRes;
	private int color;
	private int iconRes;

	/**
	 * The color passed in is final unless it is 0, in which case it is replaced by the color of
	 * the code's band.
	 */
	Corine(int code, int nameRes, int color, int iconRes)
	{
		this.code = code;
		this.nameRes = nameRes;
		// a color of 0 means: derive it from the class group of the code
		this.color = color == 0 ? colorFor(code) : color;
		this.iconRes = iconRes;
	}

	/**
	 * Bands are tested in ascending order and the first bound the code is below wins. For example,
	 * 312 fails the tests for 200 and 300 and passes the one for 314, 321 lands in the under-325
	 * band, 411 in the under-500 band, and 511 to 523 fall through to the last return. Every
	 * result is non-zero, so getColor never returns 0.
	 */
	private static int colorFor(int code)
	{
		if (code < 200)
			return 0xFF8C8C8C;
		if (code < 300)
			return 0xFFBDD125;
		if (code < 314)
			return 0xFF096F01;
		if (code < 325)
			return 0xFF01A55E;
		if (code < 500)
			return 0xFF008692;
		return 0xFF135E8C;
	}

	/**
	 * The search is linear over values(). An unknown code such as 999 yields None, never null.
	 */
	public static Corine fromCode(int code)
	{
		for (Corine c : values())
			if (c.code == code)
				return c;
		return None;
	}

	public int getColor()
	{
		return color;
	}

	public int getCode()
	{
		return code;
	}

	public int getNameRes()
	{
		return nameRes;
	}

	/**
	 * This is 0 for Dummy and None, which have no icon.
	 */
	public int getIconRes()
	{
		return iconRes;
	}
}
