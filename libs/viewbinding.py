#!/usr/bin/env python3
"""Writes the view-binding classes that Android's build would generate: one
com.welbera.androidiptv.databinding.<Layout>Binding per res/layout file, with a field for each view
that has an id, getRoot(), inflate() and bind().
Usage: viewbinding.py <res dir> <output source dir>"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
PACKAGE = "com.welbera.androidiptv.databinding"
VIEW_PACKAGE = {"View": "android.view", "ViewGroup": "android.view", "SurfaceView": "android.view",
                "TextureView": "android.view", "ViewStub": "android.view", "WebView": "android.webkit"}


def pascal(name):
    return "".join(p[:1].upper() + p[1:] for p in name.split("_"))


def camel(name):
    p = pascal(name)
    return p[:1].lower() + p[1:]


def view_type(tag, element):
    if tag == "include":
        return PACKAGE + "." + pascal(element.get("layout").split("/")[-1]) + "Binding"
    if tag == "view":
        return element.get("class")
    return tag if "." in tag else VIEW_PACKAGE.get(tag, "android.widget") + "." + tag


def generate(layout, out_dir):
    name = os.path.splitext(os.path.basename(layout))[0]
    root = ET.parse(layout).getroot()
    merge = root.tag == "merge"
    root_type = "android.view.View" if merge else view_type(root.tag, root)
    fields = []
    for element in root.iter():
        view_id = element.get(ANDROID + "id") or ""
        if not view_id.startswith("@+id/") or element.tag == "fragment" or (element is root and merge):
            continue
        fields.append((view_type(element.tag, element), camel(view_id[5:]), view_id[5:], element.tag == "include", element is root))
    cls = pascal(name) + "Binding"
    lines = ["package %s;" % PACKAGE, "", "import android.view.LayoutInflater;", "import android.view.View;",
             "import android.view.ViewGroup;", "import com.boxmasterqd.qd.R;", "",
             "public final class %s {" % cls,
             "    private final %s rootView;" % root_type]
    lines += ["    public final %s %s;" % (t, f) for t, f, _, _, _ in fields]
    lines += ["", "    private %s(%s rootView%s) {" % (cls, root_type, "".join(", %s %s" % (t, f) for t, f, _, _, _ in fields)),
              "        this.rootView = rootView;"]
    lines += ["        this.%s = %s;" % (f, f) for _, f, _, _, _ in fields]
    lines += ["    }", "", "    public %s getRoot() {" % root_type, "        return rootView;", "    }", ""]
    if merge:
        lines += ["    public static %s inflate(LayoutInflater inflater, ViewGroup parent) {" % cls,
                  "        inflater.inflate(R.layout.%s, parent);" % name, "        return bind(parent);", "    }", ""]
    else:
        lines += ["    public static %s inflate(LayoutInflater inflater) {" % cls,
                  "        return inflate(inflater, null, false);", "    }", "",
                  "    public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {" % cls,
                  "        View root = inflater.inflate(R.layout.%s, parent, false);" % name,
                  "        if (attachToParent) parent.addView(root);", "        return bind(root);", "    }", ""]
    args = []
    for t, f, view_id, include, is_root in fields:
        found = "rootView" if is_root else "rootView.findViewById(R.id.%s)" % view_id
        args.append("%s.bind(%s)" % (t, found) if include else "(%s) %s" % (t, found))
    lines += ["    public static %s bind(View rootView) {" % cls,
              "        return new %s((%s) rootView%s);" % (cls, root_type, "".join(", " + a for a in args)), "    }", "}", ""]
    with open(os.path.join(out_dir, cls + ".java"), "w") as f:
        f.write("\n".join(lines))


def main():
    layouts = os.path.join(sys.argv[1], "layout")
    out_dir = os.path.join(sys.argv[2], *PACKAGE.split("."))
    os.makedirs(out_dir, exist_ok=True)
    if os.path.isdir(layouts):
        for layout in sorted(os.listdir(layouts)):
            if layout.endswith(".xml"):
                generate(os.path.join(layouts, layout), out_dir)


if __name__ == "__main__":
    main()
