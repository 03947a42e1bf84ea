#!/bin/sh
# Stands in for a browser in IndexViewControllerTest: records the address that xdg-open hands on.
echo "$1" > target/browser-url
