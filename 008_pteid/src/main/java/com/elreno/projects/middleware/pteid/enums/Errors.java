package com.elreno.projects.middleware.pteid.enums;

/**
 * Error-code pieces. A code is ID + package (P_) + class (C_) + "-" + method (M_) + reason (R_, SR_),
 * for example ERR0101-0100.
 */
public enum Errors {
	ID("ERR"),
	P_PTEID("01"), P_VALIDATIONS("02"), P_CAP("03"), P_SOD("04"), P_IAS("05"),
	C_PTAPI("01"), C_PTVALIDATOR("02"), C_SODIMPL("03"), C_CARD("04"),
	M_PTAPI("01"), M_INITDETECTCARD("02"), M_REDETECTCARD("03"),
	M_VALIDATECRYPTOPERATION("04"), M_VALIDATESOD("05"), M_VALIDATEPKCS7("06"),
	M_DECODESOD("07"), M_HASHDGROUPS("08"), M_VALIDATEDGROUPS("09"), M_VALIDATELDS("10"),
	M_VALIDATESIGNATURE("11"), M_VALIDATECHAIN("12"), M_VALIDATEOCSP("13"),
	M_PIN("14"), M_CARDDATA("15"), M_CERTIFICATES("16"), M_CITIZENDATA("17"), M_NOTEPAD("18"),
	M_CRYPT("19"),
	R_00("00"), R_10("10"), R_20("20"), R_30("30"), R_40("40"),
	SR_0("0");

	private final String code;

	Errors(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
