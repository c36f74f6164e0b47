<?php
// PHP test page, run through php-cgi
header("X-Powered-By-Test: php-cgi");
if ($_SERVER["REQUEST_METHOD"] === "POST") {
	echo "POST name=" . $_POST["name"] . " note=" . $_POST["note"] . "\n";
} else {
	echo "Hello " . htmlspecialchars($_GET["name"] ?? "") . " b=" . ($_GET["b"] ?? "") . "\n";
}
