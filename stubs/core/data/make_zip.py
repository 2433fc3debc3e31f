#!/usr/bin/env python3
"""Rebuild src/main/res/raw/pprsm_zip.zip from pprsm.dt and En.wlb in this folder.

The entries get a fixed date, so the same sources always give the same zip.
Usage: python3 stubs/core/data/make_zip.py
"""
import os
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.normpath(os.path.join(HERE, "..", "..", ".."))
OUT = os.path.join(REPO, "src", "main", "res", "raw", "pprsm_zip.zip")
ENTRIES = ("pprsm.dt", "En.wlb")


def main():
	os.makedirs(os.path.dirname(OUT), exist_ok=True)
	with zipfile.ZipFile(OUT, "w") as zf:
		for name in ENTRIES:
			with open(os.path.join(HERE, name), "rb") as f:
				data = f.read()
			info = zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0))
			info.compress_type = zipfile.ZIP_DEFLATED
			info.external_attr = 0o644 << 16
			zf.writestr(info, data)
	print("wrote", OUT)


if __name__ == "__main__":
	main()
